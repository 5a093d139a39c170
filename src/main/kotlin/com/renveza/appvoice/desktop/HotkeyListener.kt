package com.renveza.appvoice.desktop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.util.HashSet
import java.util.concurrent.Executors

// Global push-to-talk via a low-level keyboard hook (WH_KEYBOARD_LL). The hook callback only tracks
// key state and decides what happened; the callbacks themselves run on a worker thread so the hook
// never stalls input.
class HotkeyListener(
    hotkey: Hotkey,
    private val onPress: (shift: Boolean) -> Unit, // shift = a Shift key was held when the hotkey went down
    private val onRelease: () -> Unit,
    private val onAbort: () -> Unit,               // a stray key fired inside the abort window
    private val onEscape: () -> Unit,              // Esc was pressed
    private val onTyped: () -> Unit = {},          // a fresh non-hotkey, non-modifier key was pressed
) {
    // Volatile because the hook thread reads it on every key event while other threads may
    // reassign it.
    @Volatile var hotkey: Hotkey = hotkey

    private companion object {
        // Short window after press in which a stray key aborts the talk.
        const val ABORT_WINDOW_MS = 600L
        const val WM_KEYDOWN = 0x0100; const val WM_KEYUP = 0x0101
        const val WM_SYSKEYDOWN = 0x0104; const val WM_SYSKEYUP = 0x0105
        const val LLKHF_INJECTED = 0x10     // event was synthetic (injected input)
        // Shift, Ctrl, Alt (generic, left and right) and left/right Win.
        val MODIFIERS = setOf(0x10, 0xA0, 0xA1, 0x11, 0xA2, 0xA3, 0x12, 0xA4, 0xA5, 0x5B, 0x5C)
    }

    // Worker that runs the callbacks off the hook thread so we never stall input; runCatching
    // keeps a throwing callback from breaking the worker.
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "yvoice-hotkey-actions").apply { isDaemon = true } }
    private fun post(action: () -> Unit) { worker.execute { runCatching(action) } }
    // Touched only from the hook thread, so it needs no locking; a key stays here until its key-up
    // arrives.
    private val down = HashSet<Int>()
    private var hook: WinUser.HHOOK? = null
    // JNA holds the callback weakly, so without this field a collected proc would leave the native
    // hook calling freed memory.
    private var proc: WinUser.LowLevelKeyboardProc? = null // retained so GC can't collect the native callback
    private var active = false
    private var activeSince = 0L
    private var otherKeyWhileActive = false // a stray key was pressed while the hotkey was held

    fun start() {
        // The hook and its message loop must run on the same thread.
        Thread({ loop() }, "yvoice-hotkey").apply { isDaemon = true }.start()
    }

    private fun loop() {
        val user32 = User32.INSTANCE
        val cb = WinUser.LowLevelKeyboardProc { nCode, wParam, info ->
            if (nCode >= 0 && handle(wParam.toInt(), info)) return@LowLevelKeyboardProc WinDef.LRESULT(1L)
            user32.CallNextHookEx(hook, nCode, wParam, WinDef.LPARAM(Pointer.nativeValue(info.pointer)))
        }
        proc = cb
        // Must be installed on the thread that then pumps messages, since low-level hooks are
        // delivered through that thread's message loop.
        hook = user32.SetWindowsHookEx(WinUser.WH_KEYBOARD_LL, cb, Kernel32.INSTANCE.GetModuleHandle(null), 0)
        val msg = WinUser.MSG()
        // GetMessage blocks and dispatches hook calls; it returns 0 on WM_QUIT and -1 on error,
        // both of which end the loop.
        while (user32.GetMessage(msg, null, 0, 0) > 0) { user32.TranslateMessage(msg); user32.DispatchMessage(msg) }
    }

    // Returns true to swallow the event (only a bare F9 hotkey is swallowed).
    private fun handle(message: Int, info: WinUser.KBDLLHOOKSTRUCT): Boolean {
        // Skipping injected events keeps the 0xE8 key this class injects itself from being seen as
        // a stray key.
        if (info.flags and LLKHF_INJECTED != 0) return false // ignore synthetic events
        val vk = info.vkCode
        val combo = hotkey
        val isDown = message == WM_KEYDOWN || message == WM_SYSKEYDOWN
        val isUp = message == WM_KEYUP || message == WM_SYSKEYUP
        if (!isDown && !isUp) return false
        // Checked before the add below, so only the first key-down of a held key counts as a fresh
        // press.
        val repeat = isDown && vk in down   // autorepeat while held — not a new press
        if (isDown) down.add(vk) else down.remove(vk)
        // Esc always reports a cancel.
        if (isDown && vk == 0x1B) post(onEscape)
        // A fresh press of any key that is neither part of the hotkey nor a modifier.
        if (isDown && !repeat && vk !in vks(combo) && !isModifier(vk)) post(onTyped)
        val isHotkeyKey = vk in vks(combo)
        // A stray key while the hotkey is held suppresses onRelease; if it is the first one and comes
        // within the abort window, the talk is aborted as well.
        if (active && isDown && !isHotkeyKey && !repeat && !isModifier(vk)) {
            // Only the first stray key can abort, and only if it comes less than 600 ms after
            // press; a key at 650 ms just suppresses onRelease.
            if (!otherKeyWhileActive && System.currentTimeMillis() - activeSince < ABORT_WINDOW_MS) post(onAbort)
            otherKeyWhileActive = true
        }
        // Recomputed from the whole set, so for CtrlWin releasing either Ctrl or Win ends the talk
        // even with the other still held.
        val nowActive = pressed(combo, down)
        if (nowActive && !active) {
            active = true
            activeSince = System.currentTimeMillis()
            otherKeyWhileActive = false
            // Read at the moment the combo becomes complete, so Shift pressed later does not
            // change it.
            val shift = down.contains(0xA0) || down.contains(0xA1) || down.contains(0x10)
            post { onPress(shift) }
        } else if (!nowActive && active) {
            active = false
            // The Win-release check runs whether or not onRelease is posted, since the lone Win
            // press must be masked either way.
            if (!otherKeyWhileActive) post(onRelease)
            // On Win release, inject the unassigned key 0xE8 so Windows doesn't see a lone Win press.
            if (isUp && (vk == 0x5B || vk == 0x5C)) Win32.chord(0xE8)
        }
        // Both key-down and key-up of F9 are swallowed so other apps never see half a press; other
        // hotkeys pass through.
        return combo == Hotkey.F9 && isHotkeyKey
    }

    private fun isModifier(vk: Int) = vk in MODIFIERS

    private fun vks(hotkey: Hotkey) = when (hotkey) {
        // Includes the generic Ctrl code 0x11 so either form of the Ctrl key counts as part of the
        // combo.
        Hotkey.CtrlWin -> setOf(0xA2, 0xA3, 0x11, 0x5B, 0x5C) // L/R Ctrl (and generic), L/R Win
        Hotkey.RightCtrl -> setOf(0xA3)
        Hotkey.F9 -> setOf(0x78)
    }

    private fun pressed(hotkey: Hotkey, keys: Set<Int>) = when (hotkey) {
        Hotkey.CtrlWin -> (keys.any { it == 0xA2 || it == 0xA3 || it == 0x11 }) && (keys.any { it == 0x5B || it == 0x5C })
        Hotkey.RightCtrl -> 0xA3 in keys
        Hotkey.F9 -> 0x78 in keys
    }

}
