package com.renveza.appvoice.engine

/**
 * Reads the live recorder's current input level each time it is called.
 */
internal class RecorderLevel(private val pcm: PcmRecorder) : () -> Float { override fun invoke() = pcm.level() }
