/*
 * Keeps two float values in Compose snapshot state, both starting at zero, so composables that
 * read them recompose when they are assigned.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

internal class VoiceMeter {
    var level by mutableFloatStateOf(0f)
    var time by mutableFloatStateOf(0f)
}
