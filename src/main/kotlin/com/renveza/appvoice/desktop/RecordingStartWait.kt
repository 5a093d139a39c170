package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.DictationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Waits until the push-to-talk's recording has started or failed; Error also ends the wait, so a
 * failed start is not followed by a stop.
 */
internal class RecordingStartWait(private val ptt: PushToTalk) : suspend (CoroutineScope) -> DictationState {
    /**
     * Suspends until the state is Recording or Error; a state that already matches returns at
     * once.
     */
    override suspend fun invoke(scope: CoroutineScope): DictationState =
        ptt.controller.state.first { it is DictationState.Recording || it is DictationState.Error }
}
