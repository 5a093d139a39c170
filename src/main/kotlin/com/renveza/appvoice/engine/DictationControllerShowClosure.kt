/*
 * After a delay, resets the controller to Idle only if this offer is still its current state, so
 * any later state is left alone.
 */
package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Auto-close an offer after a while if untouched. */
internal class DictationControllerShowClosure(
    private val ms: Long,
    private val controller: DictationController,
    private val offer: DictationState.Offer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        delay(ms)
        // Identity (===) rather than equality, so a newer Offer with an equal card is not closed
        // by this older timer.
        if (controller._state.value === offer) controller._state.value = DictationState.Idle
    }
}
