package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Clears a shown error back to Idle after a pause, unless another state has replaced it; identity
 * comparison means an equal but newer error is kept.
 */
internal class DictationControllerFailClosure(
    private val wasRetryable: Boolean,
    private val controller: DictationController,
    private val error: DictationState.Error,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Retryable errors stay up longer than the others.
        delay(if (wasRetryable) 8_000L else 2_800L)
        // Only clear if nothing newer replaced this error in the meantime.
        if (controller._state.value === error) controller._state.value = DictationState.Idle
    }
}
