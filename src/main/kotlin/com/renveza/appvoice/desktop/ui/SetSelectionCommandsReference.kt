/*
 * Passes each Boolean to the receiver's setSelectionCommands, typed as a (Boolean) -> Unit.
 */
package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.desktop.DesktopSettings

/** Bound reference to [DesktopSettings.setSelectionCommands]. */
internal class SetSelectionCommandsReference(private val receiver: Any) : (Boolean) -> Unit {
    /**
     * The cast runs on each call, so other receiver types throw ClassCastException.
     */
    override fun invoke(p1: Boolean) {
        (receiver as DesktopSettings).setSelectionCommands(p1)
    }
}
