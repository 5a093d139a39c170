package com.renveza.appvoice.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Map prefs -> hotkey, feeding the inner [collector]. */
class HotkeyMapCollector(private val collector: FlowCollector<Hotkey>) : FlowCollector<DesktopPrefs> {
    /**
     * Emits for every prefs update, even when the hotkey is unchanged.
     */
    override suspend fun emit(value: DesktopPrefs) { collector.emit(value.hotkey) }
}
