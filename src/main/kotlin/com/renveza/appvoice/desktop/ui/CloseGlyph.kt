/*
 * Draws a close cross as two diagonal strokes from corner to corner of the whole draw area, in the
 * color the caller passes.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object CloseGlyph : (DrawScope, Color) -> Unit {
    override fun invoke(drawScope: DrawScope, color: Color) {
        // The stroke width is 1.2 dp converted to pixels with the scope's density, so the line
        // keeps its thickness on any display scale.
        val s = with(drawScope) { 1.2f.dp.toPx() }
        drawScope.drawLine(color, Offset.Zero, Offset(drawScope.size.width, drawScope.size.height), s, cap = StrokeCap.Round)
        drawScope.drawLine(color, Offset(drawScope.size.width, 0f), Offset(0f, drawScope.size.height), s, cap = StrokeCap.Round)
    }
}
