/*
 * Forwards each Boolean to the receiver's setUseContext through a (Boolean) -> Unit.
 */
package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.desktop.DesktopSettings

/** Bound reference to [DesktopSettings.setUseContext]. */
internal class SetUseContextReference(private val receiver: Any) : (Boolean) -> Unit {
    /**
     * A receiver that is not DesktopSettings fails here with ClassCastException.
     */
    override fun invoke(p1: Boolean) {
        (receiver as DesktopSettings).setUseContext(p1)
    }
}
