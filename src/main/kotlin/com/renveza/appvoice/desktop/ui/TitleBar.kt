/*
 * Draws a frameless window's own title bar and its invisible resize handles with Compose Desktop.
 * TitleBar puts a draggable area holding the logo and name in front of three ControlButton calls,
 * and each button draws its glyph on a small canvas in the colour it picks from hover state. The
 * maximized flag is read from WindowState placement on every composition, so the restore glyph,
 * its label and the toggle lambda follow it. ResizeEdges lays thin Edge boxes over the sides and
 * corners of an enclosing Box, and each Edge rewrites the AWT window bounds directly while it is
 * dragged.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.renveza.appvoice.desktop.tr

import java.awt.Cursor
import java.awt.Window
import kotlin.math.roundToInt

/**
 * Fixed height of the whole bar row; the control buttons are 30dp tall and centred inside it.
 */
private val BAR_HEIGHT = 44.dp
/**
 * Hover background used only by the button passed danger = true, which here is the close button.
 */
private val CloseRed = Color(0xFFE5484D)

/** Custom, frameless title bar (theme-aware). Real minimize/maximize/close. */
@Composable
fun WindowScope.TitleBar(state: WindowState, onMinimize: () -> Unit, onClose: () -> Unit) {
    val c = MaterialTheme.colorScheme
    val maximized = state.placement == WindowPlacement.Maximized
    // Keyed on maximized as well as state so the lambda is rebuilt after each toggle; with a stale
    // capture it would keep setting the same placement.
    val toggleMax: () -> Unit = remember(state, maximized) {
        { state.placement = if (maximized) WindowPlacement.Floating else WindowPlacement.Maximized }
    }
    // Forcing left-to-right keeps the drag area first and the window controls at the right end
    // even under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = Modifier.fillMaxWidth().height(BAR_HEIGHT),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the draggable area all width the buttons and trailing spacer do not
            // use, so most of the bar moves the window.
            WindowDraggableArea(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Double-clicking the draggable area toggles maximize/restore
                Row(
                    modifier = Modifier.fillMaxSize().pointerInput(maximized) {
                        // Keyed on maximized so the detector restarts with the fresh toggleMax
                        // lambda after each placement change.
                        detectTapGestures(onDoubleTap = { toggleMax() })
                    }.padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(logoFull, contentDescription = null, modifier = Modifier.size(22.dp), tint = c.onSurface)
                    Spacer(Modifier.width(9.dp))
                    Text("YVoice", color = c.onSurfaceVariant, fontSize = 13.sp, fontFamily = plexSans, fontWeight = FontWeight.Medium)
                }
            }

            // Minimize glyph is one horizontal line through the vertical middle of the 10dp
            // canvas.
            ControlButton(tr("desk_win_minimize"), onMinimize) { col ->
                val y = size.height / 2f
                drawLine(col, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
            }
            ControlButton(tr(if (maximized) "desk_win_restore" else "desk_win_maximize"), toggleMax) { col ->
                val s = 1.dp.toPx()
                if (maximized) {
                    // Restore glyph is two squares offset by a quarter of the canvas; on 10dp that
                    // is a 2.5dp offset and 7.5dp squares.
                    val o = size.width * 0.25f
                    val box = Size(size.width - o, size.height - o)
                    drawRect(col, topLeft = Offset(o, 0f), size = box, style = Stroke(s))
                    // Filling the front square hides the part of the back square's outline that
                    // lies behind it before the front outline is drawn.
                    drawRect(c.surfaceContainerHigh, topLeft = Offset(0f, o), size = box)
                    drawRect(col, topLeft = Offset(0f, o), size = box, style = Stroke(s))
                } else {
                    drawRect(col, style = Stroke(s))
                }
            }
            // Close glyph is an X made of the two diagonals; danger turns its hover background red
            // and its glyph white.
            ControlButton(tr("cd_close"), onClose, danger = true) { col ->
                val s = 1.dp.toPx()
                drawLine(col, Offset.Zero, Offset(size.width, size.height), s)
                drawLine(col, Offset(size.width, 0f), Offset(0f, size.height), s)
            }
            Spacer(Modifier.width(6.dp))
        }
    }
}

@Composable
private fun ControlButton(label: String, onClick: () -> Unit, danger: Boolean = false, glyph: DrawScope.(Color) -> Unit) {
    val c = MaterialTheme.colorScheme
    // One interaction source feeds both hoverable and clickable, so hover state and clicks come
    // from the same pointer tracking.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Only the background colour animates; the glyph colour below switches at once.
    val bg by androidx.compose.animation.animateColorAsState(
        when {
            !hovered -> Color.Transparent
            danger -> CloseRed
            else -> c.surfaceContainerHigh
        }, label = "ctrlBg",
    )
    val fg = when {
        hovered && danger -> Color.White
        hovered -> c.onSurface
        else -> c.onSurfaceVariant
    }
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .size(width = 40.dp, height = 30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .hoverable(hover)
            .clickable(interactionSource = hover, indication = null, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Inside the glyph lambda, size is this 10dp square, centred in the 40 by 30dp button.
        Canvas(Modifier.size(10.dp)) { glyph(fg) }
    }
}

/** Invisible resize handles on each edge/corner of a frameless window, with the matching
 *  resize cursor. Nothing is placed when [enabled] is false. */
@Composable
fun BoxScope.ResizeEdges(window: Window, enabled: Boolean) {
    // When disabled no handle is composed at all, so the edges take no pointer input and show no
    // cursor.
    if (!enabled) return
    val e = 6.dp
    // Edges
    Edge(window, Modifier.align(Alignment.TopCenter).fillMaxWidth().height(e), Cursor.N_RESIZE_CURSOR, top = true)
    Edge(window, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(e), Cursor.S_RESIZE_CURSOR, bottom = true)
    // AbsoluteAlignment ignores layout direction, so the left handle stays on the left to match
    // its left flag.
    Edge(window, Modifier.align(AbsoluteAlignment.CenterLeft).fillMaxHeight().width(e), Cursor.W_RESIZE_CURSOR, left = true)
    Edge(window, Modifier.align(AbsoluteAlignment.CenterRight).fillMaxHeight().width(e), Cursor.E_RESIZE_CURSOR, right = true)
    // Corners
    val k = 12.dp
    // Corners are composed after the edges, so they sit on top and receive pointer input where a
    // corner overlaps two edges.
    Edge(window, Modifier.align(AbsoluteAlignment.TopLeft).size(k), Cursor.NW_RESIZE_CURSOR, top = true, left = true)
    Edge(window, Modifier.align(AbsoluteAlignment.TopRight).size(k), Cursor.NE_RESIZE_CURSOR, top = true, right = true)
    Edge(window, Modifier.align(AbsoluteAlignment.BottomLeft).size(k), Cursor.SW_RESIZE_CURSOR, bottom = true, left = true)
    Edge(window, Modifier.align(AbsoluteAlignment.BottomRight).size(k), Cursor.SE_RESIZE_CURSOR, bottom = true, right = true)
}

@Composable
private fun Edge(window: Window, modifier: Modifier, cursor: Int, top: Boolean = false, bottom: Boolean = false, left: Boolean = false, right: Boolean = false) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // pointerInput(Unit) starts the detector once; the side flags are fixed per handle.
        Box(modifier.pointerHoverIcon(PointerIcon(Cursor(cursor))).pointerInput(Unit) {
            // Dragging moves the chosen sides of the window bounds
            detectDragGestures { change, drag ->
                change.consume()
                // The pixel drag delta is divided by density and rounded per event; with density
                // 1.5 a 10px drag gives 6.67, which rounds to 7.
                val dx = (drag.x / density).roundToInt()
                val dy = (drag.y / density).roundToInt()
                val b = window.bounds
                var x = b.x
                var y = b.y
                var w = b.width
                var h = b.height
                // Moving x and shrinking width by the same dx keeps the right side still; from
                // x=100, w=400, dx=-5 gives x=95, w=405.
                if (left) { x += dx; w -= dx }
                if (right) w += dx
                // Same rule vertically, so dragging the top edge leaves the bottom side in place.
                if (top) { y += dy; h -= dy }
                if (bottom) h += dy
                // Position and size are applied in one call, so the moved side and the new size
                // change together.
                window.setBounds(x, y, w, h)
            }
        })
    }
}
