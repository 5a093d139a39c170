package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.engine.DictationController

internal class IslandIslandClosure4x1x6x10x1(private val receiver: Any) : (String) -> Unit {
    /**
     * The receiver must be a DictationController or the cast throws.
     */
    override fun invoke(p1: String) = (receiver as DictationController).transform(p1)
}
