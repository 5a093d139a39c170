package com.renveza.appvoice.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope

/** Sets a minimum size so content never collapses, then applies the native frame style via
 * [Win32.styleFrameless], logging any failure. */
internal class FramelessWindowSetup(private val frame: FrameWindowScope) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope goes unused. Setup is a single pass with no loop, so the effect ends as soon as
     * styling returns or fails.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Dimensions are in AWT units, applied before the native styling.
        frame.window.minimumSize = Dimension(760, 560)
        runCatching { Win32.styleFrameless(frame.window) }.onFailure {
            // Styling failure is logged but not rethrown, so the window still opens with default
            // chrome.
            DesktopEngine.log("window frame", it)
        }
    }
}
