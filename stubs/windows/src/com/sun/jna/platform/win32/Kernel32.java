package com.sun.jna.platform.win32;

import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Stand-in for jna-platform's kernel32 binding on the Linux run: the members YVoice calls, answered by
 * {@link StandInDesktop} (the process behind the simulated window in front) instead of kernel32.dll.
 * Put ahead of jna-platform on the class path of the Linux run only.
 */
public interface Kernel32 extends StdCallLibrary {
    /**
     * Answers from the simulated desktop, not kernel32.dll.
     */
    Kernel32 INSTANCE = StandInDesktop.INSTANCE;

    HMODULE GetModuleHandle(String name);

    WinNT.HANDLE OpenProcess(int fdwAccess, boolean fInherit, int dwProcessId);

    boolean QueryFullProcessImageName(WinNT.HANDLE hProcess, int dwFlags, char[] lpExeName, IntByReference lpdwSize);

    boolean CloseHandle(WinNT.HANDLE hObject);
}
