package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Applies the live transcript onto the controller's live target as it grows, at most one
 * update every 120 ms (LIVE_UPDATE_MS).
 */
internal class LiveTranscriptUpdates(
    private val transcriber: LiveTranscriber,
    private val controller: DictationController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        // Empty text is skipped, so a transcript that resets to empty leaves the field's last text
        // in place.
        transcriber.text.collect { text ->
            if (text.isNotEmpty()) controller.liveTarget?.update(text)
            delay(120) // rate-limit field updates
        }
    }
}
