/*
 * Forwards each Boolean to the receiver's setSounds as a (Boolean) -> Unit value.
 */
package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.desktop.DesktopSettings

/** Bound reference to [DesktopSettings.setSounds]. */
internal class SetSoundsReference(private val receiver: Any) : (Boolean) -> Unit {
    /**
     * The receiver is held as Any and cast on every call.
     */
    override fun invoke(p1: Boolean) {
        (receiver as DesktopSettings).setSounds(p1)
    }
}
