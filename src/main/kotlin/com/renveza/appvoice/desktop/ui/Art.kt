package com.renveza.appvoice.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Image

/*
 The app's art, as plain placeholders: the app icon (a solid circle, /icons/app.png), the
 monochrome logo (a solid circle, tinted where it is drawn) and the UI font
 (/fonts/IBMPlexSans-Regular.ttf).
*/

/** Tray and window icon. */
val appIcon: ImageBitmap by lazy {
    // Throws on first use if the resource is missing, since the stream is asserted non-null.
    Image.makeFromEncoded(Page::class.java.getResourceAsStream("/icons/app.png")!!.use { it.readBytes() })
        .toComposeImageBitmap()
}

/** The logo, one colour; callers tint it. */
val logoFull: ImageVector by lazy {
    // 24×24 viewport; two arcs of radius 10 around (12,12), top (12,2) to bottom (12,22) and back,
    // make a full circle.
    ImageVector.Builder("logoFull", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(12f, 2f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 22f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 2f)
            close()
        }
    }.build()
}

/** The UI font family. */
val plexSans: FontFamily by lazy { FontFamily(Font("fonts/IBMPlexSans-Regular.ttf")) }
