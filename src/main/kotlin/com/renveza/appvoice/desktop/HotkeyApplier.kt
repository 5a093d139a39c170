package com.renveza.appvoice.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Applies each hotkey to the listener. */
internal class HotkeyApplier(private val hotkeys: HotkeyListener) : FlowCollector<Hotkey> {
    /**
     * Every emitted hotkey is passed on, including repeats of the same value.
     */
    override suspend fun emit(value: Hotkey) { hotkeys.hotkey = value }
}
