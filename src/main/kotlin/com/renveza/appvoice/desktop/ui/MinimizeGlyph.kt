/*
 * Draws the minimize glyph: one horizontal line across the full width at mid-height, 1.2 dp thick
 * with round caps, in the caller's color.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object MinimizeGlyph : (DrawScope, Color) -> Unit {
    override fun invoke(drawScope: DrawScope, color: Color) {
        drawScope.drawLine(
            color,
            Offset(0f, drawScope.size.height / 2),
            Offset(drawScope.size.width, drawScope.size.height / 2),
            with(drawScope) { 1.2f.dp.toPx() },
            cap = StrokeCap.Round,
        )
    }
}
