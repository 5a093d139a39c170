/*
 * Resizes an AWT window from a Compose drag. Each drag event is consumed, and then the edges
 * chosen by the four flags move to the pointer's screen position. Setting two flags makes a corner
 * handle.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.awt.MouseInfo
import java.awt.Window

internal class EdgeResizeHandler(
    private val window: Window,
    private val left: Boolean,
    private val right: Boolean,
    private val top: Boolean,
    private val bottom: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The drag delta is ignored. The pointer comes from MouseInfo in screen coordinates, which
        // match the window bounds. For example, with the right edge at 500 and a minimum width of
        // 200, a left-edge pointer at 400 gives x1 = min(400, 300) = 300.
        detectDragGestures(
            onDrag = { change, _ ->
                change.consume()
                // Moves the dragged edges to the pointer, never shrinking below the window's minimum size.
                val p = MouseInfo.getPointerInfo().location
                val b = window.bounds
                val min = window.minimumSize
                var x1 = b.x
                var y1 = b.y
                var x2 = b.x + b.width
                var y2 = b.y + b.height
                if (left) x1 = minOf(p.x, x2 - min.width)
                if (right) x2 = maxOf(p.x, x1 + min.width)
                if (top) y1 = minOf(p.y, y2 - min.height)
                if (bottom) y2 = maxOf(p.y, y1 + min.height)
                window.setBounds(x1, y1, x2 - x1, y2 - y1)
            },
        )
    }
}
