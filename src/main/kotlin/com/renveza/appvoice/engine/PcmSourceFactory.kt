/*
 * Each call asks the platform for a fresh PCM source.
 */
package com.renveza.appvoice.engine

internal class PcmSourceFactory(private val platform: DictationPlatform) : () -> PcmSource { override fun invoke() = platform.newPcmSource() }
