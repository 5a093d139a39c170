package com.renveza.appvoice.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope

/**
 * Restores the window if minimized, brings it forward and gives it focus, then drops
 * always-on-top again so the z-order isn't permanently hijacked.
 */
internal class WindowRaiser(private val frame: FrameWindowScope) : suspend (CoroutineScope) -> Unit {
    /**
     * Restores before raising; always-on-top is set only between the two flag writes around
     * toFront and requestFocus.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (frame.window.isMinimized) {
            frame.window.isMinimized = false
        }
        // Toggling always-on-top lifts the window above others where toFront alone may not.
        frame.window.isAlwaysOnTop = true
        frame.window.toFront()
        frame.window.requestFocus()
        // Reset right after so the window behaves as a normal window again.
        frame.window.isAlwaysOnTop = false
    }
}
