package com.sun.jna.platform.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * Stand-in for jna-platform's binding of secur32.dll, which this class shadows on the server's class path: the
 * members the server reaches (WindowsUtils, and Secur32Util in DisServerImpl.getDisServerComputerDomain),
 * bound with the C calling convention, because JNA cannot call the stdcall convention of the original off
 * Windows. It loads libSecur32.so (libsecur32.so for WindowsUtils), built from stubs/win32/win32.c.
 */
public interface Secur32 extends Library {
    Secur32 INSTANCE = Native.load("Secur32", Secur32.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean GetUserNameEx(int nameFormat, char[] lpNameBuffer, IntByReference nSize);

    abstract class EXTENDED_NAME_FORMAT {
        public static final int NameSamCompatible = 2;
        public static final int NameDnsDomain = 12;
    }
}
