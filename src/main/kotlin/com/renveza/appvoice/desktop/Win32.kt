package com.renveza.appvoice.desktop

import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * The Windows calls the desktop needs, over JNA: the foreground window and its
 * process, synthetic key chords, modifier state, and the extended styles of
 * the island and main window.
 */
object Win32 {
    private const val WS_EX_NOACTIVATE = 0x08000000
    /**
     * The code GetCurrentPackageFullName returns for a process that is not packaged.
     */
    private const val APPMODEL_ERROR_NO_PACKAGE = 15700

    /** Shift, Ctrl, Alt, left and right Win. */
    private val MODIFIERS = intArrayOf(0x10, 0x11, 0x12, 0x5B, 0x5C)
    /**
     * Upper bound for awaitModifiersUp, so a key stuck down cannot block forever.
     */
    private const val MODIFIERS_WAIT_MS = 2000L

    /** The window in front, or null when there is none. */
    fun foregroundWindow(): WinDef.HWND? = User32.INSTANCE.GetForegroundWindow()

    /** Lower-case exe name of the window's process without ".exe" (e.g. "winword"), or null. */
    fun processName(hwnd: WinDef.HWND?): String? {
        if (hwnd == null) return null
        val pid = IntByReference()
        User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid)
        // Limited query rights are enough for the image name; a failed open gives null.
        val process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid.value)
            ?: return null
        try {
            // A 1024-char buffer; a longer path makes the query fail, giving null.
            val path = CharArray(1024)
            val size = IntByReference(path.size)
            if (!Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, path, size)) return null
            // size now holds the written length, e.g. "C:\Apps\WINWORD.EXE" gives "winword".
            return String(path, 0, size.value).substringAfterLast('\\').lowercase().removeSuffix(".exe")
        } finally {
            // The handle is closed on every path, including the early null return.
            Kernel32.INSTANCE.CloseHandle(process)
        }
    }

    /** Waits, at most two seconds, until no modifier key is physically held. */
    fun awaitModifiersUp() {
        val until = System.currentTimeMillis() + MODIFIERS_WAIT_MS
        // The high bit (a negative short) means the key is down.
        while (MODIFIERS.any { User32.INSTANCE.GetAsyncKeyState(it) < 0 } && System.currentTimeMillis() < until) {
            Thread.sleep(10)
        }
    }

    /** Presses the keys in order and releases them in reverse, as one injected input. */
    fun chord(vararg vks: Int) {
        // E.g. chord(A, B) gives four inputs: A down, B down, B up, A up.
        val order = vks.map { it to 0 } + vks.reversed().map { it to WinUser.KEYBDINPUT.KEYEVENTF_KEYUP }
        // SendInput reads one contiguous array.
        @Suppress("UNCHECKED_CAST")
        val inputs = WinUser.INPUT().toArray(order.size) as Array<WinUser.INPUT>
        order.forEachIndexed { i, (vk, flags) ->
            inputs[i].type = WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD.toLong())
            inputs[i].input.setType("ki")
            inputs[i].input.ki.wVk = WinDef.WORD(vk.toLong())
            inputs[i].input.ki.dwFlags = WinDef.DWORD(flags.toLong())
        }
        // The last argument is the size of one INPUT, not of the whole array.
        User32.INSTANCE.SendInput(WinDef.DWORD(inputs.size.toLong()), inputs, inputs[0].size())
    }

    /** Lets clicks pass through the window (WS_EX_TRANSPARENT on a layered window), or stops it. */
    fun setClickThrough(window: java.awt.Window, on: Boolean) {
        val through = WinUser.WS_EX_LAYERED or WinUser.WS_EX_TRANSPARENT
        // Off clears only WS_EX_TRANSPARENT: the layered bit carries the window's transparency.
        exStyle(window) { if (on) it or through else it and WinUser.WS_EX_TRANSPARENT.inv() }
    }

    /** WS_EX_NOACTIVATE: clicking the window never takes focus from the app in front. */
    fun makeNonActivating(window: java.awt.Window) {
        exStyle(window) { it or WS_EX_NOACTIVATE }
    }

    /**
     * Gives the undecorated window the system menu and minimize/maximize bits, so the taskbar
     * button and Win+arrow keys minimize, restore and snap it.
     */
    fun styleFrameless(window: java.awt.Window) {
        val hwnd = hwnd(window)
        // Bits are only added; the existing style is kept.
        val style = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_STYLE)
        User32.INSTANCE.SetWindowLong(
            hwnd, WinUser.GWL_STYLE,
            style or WinUser.WS_SYSMENU or WinUser.WS_MINIMIZEBOX or WinUser.WS_MAXIMIZEBOX,
        )
        refreshFrame(hwnd)
    }

    /** True when running as an MSIX/Store package. */
    fun isStorePackage(): Boolean =
        Kernel32Package.INSTANCE.GetCurrentPackageFullName(IntByReference(0), null) != APPMODEL_ERROR_NO_PACKAGE

    private fun hwnd(window: java.awt.Window) = WinDef.HWND(Native.getWindowPointer(window))

    private inline fun exStyle(window: java.awt.Window, change: (Int) -> Int) {
        val hwnd = hwnd(window)
        val old = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE)
        val new = change(old)
        // An unchanged style skips both SetWindowLong and the frame refresh.
        if (new == old) return
        User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_EXSTYLE, new)
        refreshFrame(hwnd)
    }

    /** Style bits take effect only after SWP_FRAMECHANGED. */
    private fun refreshFrame(hwnd: WinDef.HWND) {
        // Only signals the frame change: position, size, z-order and focus stay as they are.
        User32.INSTANCE.SetWindowPos(
            hwnd, null, 0, 0, 0, 0,
            WinUser.SWP_FRAMECHANGED or WinUser.SWP_NOMOVE or WinUser.SWP_NOSIZE or
                WinUser.SWP_NOZORDER or WinUser.SWP_NOACTIVATE,
        )
    }
}

/** kernel32's package API, which jna-platform does not bind. */
internal interface Kernel32Package : StdCallLibrary {
    /** Error code: APPMODEL_ERROR_NO_PACKAGE when not packaged, ERROR_INSUFFICIENT_BUFFER for a too small buffer. */
    fun GetCurrentPackageFullName(packageFullNameLength: IntByReference, packageFullName: CharArray?): Int

    companion object {
        @JvmField
        val INSTANCE: Kernel32Package =
            Native.load("kernel32", Kernel32Package::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}
