package com.renveza.appvoice.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.window.FrameWindowScope
import java.awt.MouseInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The island stays click-through until the pointer is on it. The cursor is polled
 * every 40 ms against the pill's rect, scaled to the window's pixel density.
 * Polls the global pointer position to track hover over the island pill and makes the
 * transparent area outside the pill click-through.
 */
internal class IslandHoverTracker(
    private val window: FrameWindowScope,
    private val pill: MutableState<Rect>,
    private val hovered: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Loops until the effect's coroutine is cancelled; delay is where cancellation takes hold.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Null until the first pass, so the first poll always pushes a click-through state to the
        // window.
        // Null until the first pass, so the click-through state is always applied once on startup.
        var throughSet: Boolean? = null
        while (true) {
            // Any failure here counts as outside the pill, such as the window not being on screen
            // yet.
            val inside = runCatching {
                val p = MouseInfo.getPointerInfo().location
                val origin = window.window.locationOnScreen
                // The pointer and window origin are in screen points while the pill rect is in
                // pixels, so the difference is scaled; at 1.5x, 10 points apart becomes 15 px.
                // Logical-to-physical pixel ratio, e.g. 1.5 at 150% display scaling, so a 10px
                // pointer offset becomes 15 Compose px.
                val scale = window.window.graphicsConfiguration.defaultTransform.scaleX.toFloat()
                // Screen point -> Compose px within the transparent window.
                val at = Offset((p.x - origin.x) * scale, (p.y - origin.y) * scale)
                // An empty pill rect never counts as hovered; otherwise the rect is widened by 6
                // points on each side to make the edge easier to hit.
                // Pill bounds with a small slop around them.
                pill.value != Rect.Zero && pill.value.inflate(6f * scale).contains(at)
            }.getOrDefault(false)
            // Written every pass; an unchanged value does not trigger recomposition.
            hovered.value = inside
            // The native call is made only when the wanted state changes, not on every 40 ms poll.
            // Only call into Win32 when the desired state changes, not every 40ms tick.
            if (throughSet != !inside) {
                // Inside the pill: receive clicks. Outside: transparent to clicks.
                runCatching { Win32.setClickThrough(window.window, !inside) }
                // Recorded even if setClickThrough threw, so a failed call is only retried once
                // the wanted state flips.
                throughSet = !inside
            }
            // 40ms poll gives about 25 hover checks per second.
            delay(40L)
        }
    }
}
