/*
 * Draws the maximize button glyph. When the window is not maximized it is one rounded square
 * outline. When it is maximized it is a restore icon of two offset squares, and the surface color
 * from the color scheme hides the part of the back square that the front one overlaps.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class MaximizeGlyph(private val maximized: Boolean, private val c: ColorScheme) : (DrawScope, Color) -> Unit {
    override fun invoke(drawScope: DrawScope, color: Color) {
        val s = with(drawScope) { 1.2f.dp.toPx() }
        if (maximized) {
            // Two overlapping squares: the front one is filled with the surface color to hide the back one.
            val d = drawScope.size.width * 0.22f
            // The back square is drawn first, at the top right.
            drawScope.drawRoundRect(
                color,
                Offset(d, 0f),
                Size(drawScope.size.width - d, drawScope.size.height - d),
                CornerRadius(with(drawScope) { 2.dp.toPx() }),
                style = Stroke(s),
            )
            // This fill must come after the back outline and before the front outline. Otherwise
            // the back square's lines would show through the front square.
            drawScope.drawRoundRect(
                c.surface,
                Offset(0f, d),
                Size(drawScope.size.width - d, drawScope.size.height - d),
                CornerRadius(with(drawScope) { 2.dp.toPx() }),
            )
            drawScope.drawRoundRect(
                color,
                Offset(0f, d),
                Size(drawScope.size.width - d, drawScope.size.height - d),
                CornerRadius(with(drawScope) { 2.dp.toPx() }),
                style = Stroke(s),
            )
        } else {
            // The single square fills the whole area and has a slightly larger corner radius than
            // the restore squares.
            drawScope.drawRoundRect(
                color,
                Offset.Zero,
                drawScope.size,
                CornerRadius(with(drawScope) { 2.5f.dp.toPx() }),
                style = Stroke(s),
            )
        }
    }
}
