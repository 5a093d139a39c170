/*
 * No-argument function that casts the receiver to DictationController and calls editByVoice.
 */
package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.engine.DictationController

internal class EditByVoiceReference(private val receiver: Any) : () -> Unit {
    override fun invoke() = (receiver as DictationController).editByVoice()
}
