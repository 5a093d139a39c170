package com.renveza.appvoice.engine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DictationControllerStartLiveClosure(
    private val prompt: String,
    private val controller: DictationController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        with(controller) {
            val single = if (Ai.route() == Ai.Route.Cloud) {
                try {
                    Cloud.liveSession(prompt, keywords())
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so a cancelled start is not reported as a cloud
                    // failure.
                    throw ce
                } catch (t: Throwable) {
                    if ((t as? CloudException)?.code == "live_limit") {
                        // Live session limit reached: dictate this one over the batch path instead.
                        startBatch()
                        // Returns without touching state, since startBatch takes over this
                        // dictation.
                        return
                    }
                    fail(Ai.friendlyError(t))
                    return
                }
            } else {
                null
            }
            liveGrant = single
            // Without a cloud grant, the locally configured key is used, or an empty one when none
            // is set.
            val key = single?.secret ?: settings.apiKey.orEmpty()
            val lt = LiveTranscriber(key, settings.liveModel, prompt, keywords())
            lt.connect()
            live = lt
            liveTarget = host.beginLive()
            platform.beforeRecording()
            // If the microphone cannot start, everything set up so far is undone in reverse order
            // before failing.
            try {
                pcm.start(scope) { chunk -> lt.sendAudio(chunk) }
            } catch (t: Throwable) {
                platform.afterRecording()
                lt.close()
                live = null
                liveTarget = null
                fail(Msg.MicUnavailable)
                return
            }
            val startedAt = Engine.clock()
            _state.value = DictationState.Recording(startedAt)
            liveUpdates = scope.launch {
                lt.text.collect { text ->
                    if (text.isNotEmpty()) liveTarget?.update(text)
                    delay(120) // rate-limit field updates
                }
            }
            // Recording is capped at 480 seconds; a grant of 300 seconds caps it at 300,000 ms.
            val maxMs = single
                ?.let { minOf(480_000, it.maxSeconds * 1000) }
                ?: 480_000
            // When the level monitor ends recording, it commits the live transcript.
            monitorLevels(startedAt, pcm::level, maxMs, lt::commit)
        }
    }
}
