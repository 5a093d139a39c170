package com.renveza.appvoice.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.sin

/*
 The animated app mark: 8 bars that gather into the "Y" at rest, then spread
 apart and, with an optional live `level` + `time`, dance like an equalizer.

 `spread` (0 = gathered, ~1.2 = open) is passed as a lambda so it is read inside
 the draw step and only re-draws, no recomposition.

 Geometry is in the logo's own coordinates, scaled to `height`.
*/

private val MarkWhite = Color(0xFFF4F4F5)

// Logo geometry.
private const val VIEW_X = 39f
private const val VIEW_Y = 90.5f
private const val VIEW_W = 562f
private const val VIEW_H = 460f
private const val BAR_W = 33f
private const val Y_CENTER = 319f

// The 8 bars, in draw order: center x / center y / full length.
private val CX = floatArrayOf(72f, 117f, 165f, 212f, 426f, 473f, 521f, 566f)
private val CY = floatArrayOf(400f, 390f, 386f, 391f, 391f, 386f, 390f, 400f)
private val H = floatArrayOf(80f, 122f, 180f, 94f, 94f, 180f, 122f, 80f)

// The two Y paths — they stay put while the bars fly apart around them.
private val Y_PATHS = listOf(
    "M296.4,364.4L113.1,181.3Q95.4,163.6 113.1,145.9L144.9,114.1Q162.6,96.4 180.3,114.1L363.6,297.4Z",
    "M262,513L262,330C262,310 276,295.8 290,281.8L457.7,114.1Q475.4,96.4 493.1,114.1L524.9,145.9Q542.6,163.6 524.9,181.3L376,330.2L376,513Q376,545 344,545L294,545Q262,545 262,513Z",
)

@Composable
fun YVoiceMark(
    height: Dp,
    modifier: Modifier = Modifier,
    spread: () -> Float = { 1f }, // 0 = gathered into the Y, ~1.2 = open
    level: (() -> Float)? = null, // 0..1 — drives a live dance
    time: () -> Float = { 0f }, // keeps the dance moving
    barColor: Color = MarkWhite,
    yColor: Color = MarkWhite,
) {
    // Parse the path data once.
    val yPaths = remember { Y_PATHS.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier = modifier.height(height).width(height * (VIEW_W / VIEW_H))) {
        // One factor scales both axes, so the width set above from VIEW_W / VIEW_H keeps the
        // logo's aspect ratio.
        val k = size.height / VIEW_H
        // The clamp lets the spring in AssistantMarkHop overshoot past 1 for a bounce while
        // keeping bars from flying off beyond 1.2.
        val s = spread().coerceIn(0f, 1.2f)
        scale(k, k, pivot = Offset.Zero) {
            // Shifts the view box origin to the canvas corner so logo coordinates can be used
            // directly.
            translate(-VIEW_X, -VIEW_Y) {
                // ── Bars — each eases out from the mark's center, fading in as
                //    it opens (full at s = 1). ──
                for (i in 0 until 8) {
                    // At s = 0 every bar sits on Y_CENTER, hidden behind the Y; above 1 it
                    // overshoots outward, e.g. bar 0 at s = 1.2 lands at 319 - 247 * 1.2 = 22.6.
                    val cx = Y_CENTER + (CX[i] - Y_CENTER) * s
                    // Copied to a local so the null check smart-casts the nullable lambda.
                    val live = level
                    val f = if (live != null) {
                        // Each bar has its own frequency/phase so they dance freely
                        // instead of moving as a unit — a varied, wavy equalizer.
                        val phase = sin(time() * (7f + i * 1.2f) + i * 1.9f)
                        (0.42f + 0.58f * (0.5f + 0.5f * phase) * live().coerceIn(0f, 1f)) * 1.25f
                    } else 0.3f + 0.7f * s.coerceAtMost(1f)
                    // Bars never shrink below their own width, keeping each one at least a circle
                    // (33 x 33) so the corner radius of BAR_W / 2 stays valid.
                    val h = max(BAR_W, H[i] * f)
                    drawRoundRect(
                        color = barColor.copy(alpha = barColor.alpha * s.coerceIn(0f, 1f)),
                        topLeft = Offset(cx - BAR_W / 2, CY[i] - h / 2),
                        size = Size(BAR_W, h),
                        cornerRadius = CornerRadius(BAR_W / 2, BAR_W / 2),
                    )
                }
                // ── Y — at home; the bars slide aside around it. ──
                yPaths.forEach { drawPath(it, yColor) }
            }
        }
    }
}

/**
 * The assistant answer's eyecatch.
 *
 * On mount the mark rises from below while fading and growing in, and its bars
 * spring open from the gathered Y.
 */
@Composable
fun AssistantMarkHop(height: Dp, description: String) {
    val rise = remember { Animatable(1f) }
    val open = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(140)
        // An underdamped spring (0.45) lets rise dip below 0, so the mark briefly overshoots
        // upward; the alpha clamp keeps alpha within 0..1.
        rise.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 200f))
    }
    LaunchedEffect(Unit) {
        // Starts after the rise so the bars open once the mark is mostly in place.
        delay(260)
        open.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f))
    }
    YVoiceMark(
        height = height,
        modifier = Modifier
            .semantics { contentDescription = description }
            .graphicsLayer {
                // rise runs 1 to 0: at 1 the mark is 16 dp lower, invisible and at 0.75 scale; at
                // 0 it is in place at full size.
                val r = rise.value
                translationY = 16.dp.toPx() * r
                alpha = (1f - r).coerceIn(0f, 1f)
                val g = 0.75f + 0.25f * (1f - r)
                scaleX = g
                scaleY = g
            },
        spread = { open.value },
    )
}
