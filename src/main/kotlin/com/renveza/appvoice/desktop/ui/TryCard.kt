package com.renveza.appvoice.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One Home card: a key, an icon, a title, an example to dictate, and how it works.
 */
internal class TryCard(val key: String, val icon: ImageVector, val title: String, val example: String, val how: String)
