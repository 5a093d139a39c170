package com.renveza.appvoice.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope

/**
 * Makes the island a non-activating overlay: it must never steal keyboard focus from whatever
 * the user is typing into in another window.
 */
internal class NonActivatingIsland(private val frame: FrameWindowScope) : suspend (CoroutineScope) -> Unit {
    /**
     * The AWT flags are set first, then the native style; if the native call fails, the AWT flags
     * stay in place.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // AWT-level flags keep the window from taking focus when shown or clicked; the native
        // style below covers the same at the OS level.
        frame.window.focusableWindowState = false
        frame.window.isAutoRequestFocus = false
        // WS_EX_NOACTIVATE keeps the island from stealing focus; failures are ignored.
        runCatching { Win32.makeNonActivating(frame.window) }
    }
}
