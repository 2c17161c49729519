package com.sun.jna.platform.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.W32APIOptions;

/**
 * Stand-in for jna-platform's binding of crypt32.dll, which this class shadows on the server's class path: the
 * member the server calls (RDPFileGenerator), bound with the C calling convention, because JNA cannot call the
 * stdcall convention of the original off Windows. It loads libCrypt32.so, built from stubs/win32/win32.c.
 */
public interface Crypt32 extends Library {
    Crypt32 INSTANCE = Native.load("Crypt32", Crypt32.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean CryptProtectData(WinCrypt.DATA_BLOB pDataIn, String szDataDescr, WinCrypt.DATA_BLOB pOptionalEntropy,
                             Pointer pvReserved, WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags,
                             WinCrypt.DATA_BLOB pDataOut);
}
