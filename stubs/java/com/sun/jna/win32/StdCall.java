package com.sun.jna.win32;

/**
 * Stand-in for JNA's marker of the Windows stdcall convention (jna's own StdCall extends AltCallingConvention),
 * which the JNA stand-ins of Windows libraries (stubs/win32, e.g. libSecur32.so) need: off 32-bit Windows the
 * native dispatch knows only the C convention and refuses the alternative one, while 64-bit Windows has only
 * the one convention. It comes first on the server's class path, so every StdCallLibrary and StdCallCallback
 * (Secur32, Crypt32, ...) is called with the C convention.
 */
public interface StdCall {
}
