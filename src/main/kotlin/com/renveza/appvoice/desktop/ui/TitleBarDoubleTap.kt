/*
 * Toggles the window's maximized state through the supplied callback. Only a double tap on the
 * title bar calls it.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TitleBarDoubleTap(private val toggleMax: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = { toggleMax() })
    }
}
