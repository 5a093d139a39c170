/*
 * Passes each string to transform on the receiver, cast to DictationController per call.
 */
package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.engine.DictationController

internal class TransformReference(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p1: String) = (receiver as DictationController).transform(p1)
}
