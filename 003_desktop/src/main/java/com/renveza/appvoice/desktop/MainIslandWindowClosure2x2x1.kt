package com.renveza.appvoice.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.window.FrameWindowScope
import java.awt.MouseInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Polls the global pointer position to track hover over the island pill and makes the
 * transparent area outside the pill click-through.
 */
internal class MainIslandWindowClosure2x2x1(
    private val frame: FrameWindowScope,
    private val pill: MutableState<Rect>,
    private val hovered: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null until the first pass, so the click-through state is always applied once on startup.
        var through: Boolean? = null
        while (true) {
            val inside = runCatching {
                val p = MouseInfo.getPointerInfo().location
                val origin = frame.window.locationOnScreen
                // Logical-to-physical pixel ratio, e.g. 1.5 at 150% display scaling, so a 10px
                // pointer offset becomes 15 Compose px.
                val scale = frame.window.graphicsConfiguration.defaultTransform.scaleX.toFloat()
                // Screen point -> Compose px within the transparent window.
                val x = (p.x - origin.x) * scale
                val y = (p.y - origin.y) * scale
                // Pill bounds with a small slop around them.
                pill.value.inflate(6f * scale).contains(Offset(x, y))
            }.getOrDefault(false)
            hovered.value = inside
            // Only call into Win32 when the desired state changes, not every 40ms tick.
            if (through != !inside) {
                // Inside the pill: receive clicks. Outside: transparent to clicks.
                runCatching { Win32.setClickThrough(frame.window, !inside) }
                through = !inside
            }
            // 40ms poll gives about 25 hover checks per second.
            delay(40L)
        }
    }
}
