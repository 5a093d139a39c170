package com.renveza.appvoice.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Hotkey flow derived from [DesktopPrefs], equivalent to `prefs.map { it.hotkey }`. */
class HotkeyFlow(private val source: Flow<DesktopPrefs>) : Flow<Hotkey> {
    /**
     * Each call collects source anew, so every collector gets its own mapping of the prefs.
     */
    override suspend fun collect(collector: FlowCollector<Hotkey>) {
        // Collecting this flow collects source; each prefs value is mapped and forwarded in order.
        source.collect(HotkeyMapCollector(collector))
    }
}
