package com.renveza.appvoice.desktop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the Google sign-in authorization code has been delivered.
internal class AuthCodeWait(private val code: CompletableDeferred<String>) :
    suspend (CoroutineScope) -> String {
    /**
     * The scope is unused; every call awaits the same deferred, so once completed each call
     * returns the same code without suspending.
     */
    override suspend fun invoke(scope: CoroutineScope): String = code.await()
}
