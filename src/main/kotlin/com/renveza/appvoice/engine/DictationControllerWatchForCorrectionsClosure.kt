package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Watches the field for up to 45 seconds after an insert and offers at most one learned
 * correction.
 */
internal class DictationControllerWatchForCorrectionsClosure(
    private val baseline: String,
    private val controller: DictationController,
    private val inserted: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        with(controller) {
            val deadline = Engine.clock() + 45_000L
            var lastContent = baseline
            var changedAt = Engine.clock()
            var lastNoted = baseline
            while (Engine.clock() < deadline) {
                delay(700L)
                val content = host.readField() ?: return  // field gone or unreadable
                if (content.isBlank()) return      // cleared field: never offer
                if (Redactor.hasSensitive(content)) return
                // Any change restarts the 1.6-second settle timer before the content is examined.
                if (content != lastContent) { lastContent = content; changedAt = Engine.clock(); continue }
                // Content already checked is not checked again until it changes.
                if (content == lastNoted) continue
                if (Engine.clock() - changedAt < 1_600L) continue
                lastNoted = content
                val field = lastContent
                val candidate = Learning.findCorrection(
                    baseline,
                    field,
                    inserted,
                    settings.keywordList().toSet() + settings.declinedWords,
                ) ?: continue
                // Wait while recording or processing; skip the offer when an error
                // or a fresh write is showing.
                while (_state.value is DictationState.Processing ||
                       _state.value is DictationState.Recording) {
                    // Gives up waiting once the 45-second window has passed.
                    if (Engine.clock() > deadline) return
                    delay(500)
                }
                if (_state.value is DictationState.Error || _state.value == DictationState.Written) return
                undo = null // drop the pending undo before offering the correction
                offerLearn(candidate)
                return
            }
        }
    }
}
