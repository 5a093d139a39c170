package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope

/** Reports a live grant's session as finished after [seconds] (at least one), so the
 * grant is settled against the allowance. */
internal class DictationControllerReleaseLiveGrantClosure(
    private val grant: Cloud.LiveGrant,
    private val seconds: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        // A zero or negative duration is reported as one second, so even an instantly ended
        // session settles a nonzero amount.
        Cloud.liveFinish(grant.sessionId, seconds.coerceAtLeast(1))
    }
}
