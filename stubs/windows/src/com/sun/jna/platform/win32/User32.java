package com.sun.jna.platform.win32;

import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;
import com.sun.jna.platform.win32.WinDef.HINSTANCE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Stand-in for jna-platform's user32 binding on the Linux run: the members YVoice calls, answered by
 * {@link StandInDesktop} (one simulated desktop whose state lives in files) instead of user32.dll.
 * Put ahead of jna-platform on the class path of the Linux run only.
 */
public interface User32 extends StdCallLibrary {
    /**
     * Answered by the simulated desktop; no user32.dll is loaded, unlike jna-platform's INSTANCE.
     */
    User32 INSTANCE = StandInDesktop.INSTANCE;

    HWND GetForegroundWindow();

    int GetWindowThreadProcessId(HWND hWnd, IntByReference lpdwProcessId);

    short GetAsyncKeyState(int vKey);

    DWORD SendInput(DWORD nInputs, WinUser.INPUT[] pInputs, int cbSize);

    int GetWindowLong(HWND hWnd, int nIndex);

    int SetWindowLong(HWND hWnd, int nIndex, int dwNewLong);

    boolean SetWindowPos(HWND hWnd, HWND hWndInsertAfter, int x, int y, int cx, int cy, int uFlags);

    boolean GetGUIThreadInfo(int idThread, WinUser.GUITHREADINFO lpgui);

    LRESULT SendMessageTimeout(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam, int fuFlags, int uTimeout,
                               DWORDByReference lpdwResult);

    WinUser.HHOOK SetWindowsHookEx(int idHook, WinUser.HOOKPROC lpfn, HINSTANCE hMod, int dwThreadId);

    LRESULT CallNextHookEx(WinUser.HHOOK hhk, int nCode, WPARAM wParam, LPARAM lParam);

    int GetMessage(WinUser.MSG lpMsg, HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

    boolean TranslateMessage(WinUser.MSG lpMsg);

    LRESULT DispatchMessage(WinUser.MSG lpMsg);
}
