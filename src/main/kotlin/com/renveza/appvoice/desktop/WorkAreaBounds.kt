package com.renveza.appvoice.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.CoroutineScope

/** Bounds the maximized window to the work area (so it doesn't cover the taskbar). */
internal class WorkAreaBounds(private val frame: FrameWindowScope) : suspend (CoroutineScope) -> Unit {
    /**
     * E.g. a 1920×1080 primary screen with a 40 px taskbar gives 1920×1040.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Read once when this runs; a later display or taskbar change is not picked up here.
        frame.window.maximizedBounds =
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }
}
