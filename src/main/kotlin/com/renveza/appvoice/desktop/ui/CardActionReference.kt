/*
 * Forwards each card action to the receiver, which is cast to DictationController on every call.
 */
package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.engine.Card
import com.renveza.appvoice.engine.DictationController

internal class CardActionReference(private val receiver: Any) : (Card.Action) -> Unit {
    override fun invoke(p1: Card.Action) = (receiver as DictationController).cardAction(p1)
}
