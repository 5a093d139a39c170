package com.renveza.appvoice.desktop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Follows the focused control of the app in front: [typing] is true while a
 * text caret is in it, and the field [lockField] picks is the one
 * [readLocked] reads (WM_GETTEXT).
 */
object FocusWatcher {
    private const val POLL_MS = 250L
    private const val WM_GETTEXT = 0x000D
    private const val WM_GETTEXTLENGTH = 0x000E
    /**
     * Applies to each message on its own, so one read waits at most about 400 ms for the two
     * messages together.
     */
    private const val READ_TIMEOUT_MS = 200

    private val _typing = MutableStateFlow(false)

    /** True while the focused control of the app in front shows a text caret. */
    val typing: StateFlow<Boolean> = _typing

    /**
     * Volatile so a field locked on one thread is seen by readLocked on another.
     */
    @Volatile private var locked: WinDef.HWND? = null

    /** Starts polling the focus on a daemon thread; a failing Windows call is logged and ends it. */
    fun start() {
        Thread({
            try {
                while (true) {
                    // Only whether a caret is present is published; the focused handle itself is
                    // not kept.
                    _typing.value = caretField() != null
                    Thread.sleep(POLL_MS)
                }
            } catch (t: Throwable) {
                DesktopEngine.log("focus watcher", t)
            }
        }, "yvoice-focus").apply { isDaemon = true }.start()
    }

    /** The field that has focus now becomes the locked one; none when no caret is in a field. */
    fun lockField() {
        // A throwing Windows call clears the lock instead of keeping the previous field.
        locked = runCatching { caretField() }.getOrNull()
    }

    /** Current text of the locked field, or "" when there is none or it can't be read. */
    fun readLocked(): String {
        val hwnd = locked ?: return ""
        return runCatching {
            val length = send(hwnd, WM_GETTEXTLENGTH, 0, 0) ?: return ""
            // Room for length characters plus the terminating zero; 5 characters of 2-byte WCHARs
            // need 12 bytes.
            val buffer = Memory((length + 1L) * Native.WCHAR_SIZE)
            // WM_GETTEXT copies at most wParam characters including the terminating zero.
            val copied = send(hwnd, WM_GETTEXT, length + 1, Pointer.nativeValue(buffer)) ?: return ""
            // Only the copied count is read, so the terminating zero never ends up in the string.
            String(buffer.getCharArray(0, copied))
        }.getOrDefault("")
    }

    /** The foreground thread's focused control when it shows a caret, else null. */
    private fun caretField(): WinDef.HWND? {
        val info = WinUser.GUITHREADINFO()
        // GetGUIThreadInfo fails unless cbSize holds the structure's size.
        info.cbSize = info.size()
        // Thread 0 = the foreground thread.
        if (!User32.INSTANCE.GetGUIThreadInfo(0, info)) return null
        return if (info.hwndCaret != null) info.hwndFocus else null
    }

    /** SendMessageTimeout that gives up on a hung window; the message's result, or null. */
    private fun send(hwnd: WinDef.HWND, msg: Int, wParam: Int, lParam: Long): Int? {
        val result = WinDef.DWORDByReference()
        val ok = User32.INSTANCE.SendMessageTimeout(
            hwnd, msg, WinDef.WPARAM(wParam.toLong()), WinDef.LPARAM(lParam),
            WinUser.SMTO_ABORTIFHUNG, READ_TIMEOUT_MS, result,
        )
        // Zero means the call failed or timed out, and the result value is then ignored.
        return if (ok.toLong() == 0L) null else result.value.toInt()
    }
}
