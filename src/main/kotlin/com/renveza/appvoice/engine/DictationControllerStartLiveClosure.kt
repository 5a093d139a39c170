package com.renveza.appvoice.engine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Streaming pipeline: reserves a live grant on the cloud route, streams microphone audio
 * to a [LiveTranscriber] while recording, and monitors levels until the dictation ends or
 * reaches its length cap. When the live session can't be set up it fails with an error.
 */
internal class DictationControllerStartLiveClosure(
    private val prompt: String?,
    private val controller: DictationController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        with(controller) {
            // Reserve live grant time first — it caps the dictation length. When this
            // month's live minutes are used up, fall back to regular batch dictation.
            val grant = if (Ai.route() == Ai.Route.Cloud) {
                try {
                    Cloud.liveSession(prompt, keywords())
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stopping the dictation isn't reported as a live
                    // setup failure.
                    // Cancellation is rethrown so a cancelled start is not reported as a cloud
                    // failure.
                    throw e
                } catch (t: Throwable) {
                    // Only the live_limit code falls back to batch dictation; every other error,
                    // including non-cloud exceptions, fails the dictation.
                    if ((t as? CloudException)?.code == "live_limit") {
                        // Live session limit reached: dictate this one over the batch path instead.
                        Engine.log("live: this month's live minutes are used up, regular dictation", null)
                        liveNotice = Msg.LiveUsedUp
                        startBatch()
                        // Returns without touching state, since startBatch takes over this
                        // dictation.
                        return
                    }
                    fail(Ai.friendlyError(t))
                    return
                }
            } else null
            // Stored before connecting so the grant can still be released if later steps fail.
            liveGrant = grant
            // Cloud route uses the grant's session secret; otherwise the user's own key.
            // Without a cloud grant, the locally configured key is used, or an empty one when none
            // is set.
            val secret = grant?.secret ?: settings.apiKey.orEmpty()
            // Custom vocabulary is passed to the live session as keywords.
            val transcriber = LiveTranscriber(secret, settings.liveModel, prompt, keywords())
            transcriber.connect()
            live = transcriber
            liveTarget = host.beginLive()
            platform.beforeRecording()
            // If the microphone cannot start, everything set up so far is undone in reverse order
            // before failing.
            try {
                // If the microphone can't start, recording hooks, the transcriber, live fields and
                // the live grant are undone before failing, so nothing stays connected.
                pcm.start(scope) { transcriber.sendAudio(it) }
            } catch (t: Throwable) {
                platform.afterRecording()
                transcriber.close()
                live = null; liveTarget = null
                releaseLiveGrant(0)
                fail(Msg.MicUnavailable)
                return
            }
            val startedAt = Engine.clock()
            _state.value = DictationState.Recording(startedAt)
            // Transcript updates run concurrently with monitorLevels().
            liveUpdates = scope.launch(block = LiveTranscriptUpdates(transcriber, controller))
            // Cap at 8 minutes, or at the grant's allowance when that is smaller.
            // Recording is capped at 480 seconds; a grant of 300 seconds caps it at 300,000 ms.
            val maxMs = grant?.let { minOf(PcmRecorder.MAX_DURATION_MS, it.maxSeconds * 1000) } ?: PcmRecorder.MAX_DURATION_MS
            // Runs until the dictation ends or hits maxMs; each pause after speech commits the
            // audio so far, and stop() finishes the transcriber.
            monitorLevels(startedAt, RecorderLevel(pcm), maxMs = maxMs, onPause = LiveCommitOnPause(transcriber))
        }
    }
}
