package com.renveza.appvoice.desktop.ui

import androidx.compose.ui.unit.dp

/** Size of the island's transparent window; the pill and its cards are drawn inside it. */
val islandWindowWidth = 400.dp
/**
 * The pill is capped 16 dp narrower than this width.
 */
val islandWindowHeight = 260.dp
