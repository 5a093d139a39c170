package com.renveza.appvoice.engine

/**
 * Reads the capture's current input level each time it is called.
 */
internal class DictationControllerStartBatchClosure1x1(private val capture: AudioCapture) : () -> Float { override fun invoke() = capture.level() }
