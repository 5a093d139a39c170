package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Checks a key against an authenticated endpoint (`/models`) and wraps the outcome
 * in a [Result].
 */
internal class OpenAiClientValidateKeyClosure2(
    private val apiKey: String,
) : suspend (CoroutineScope) -> Result<Unit> {

    // runCatching turns both IOException and ApiException into a failed Result, so callers
    // never see a throw from here. A 401 still reaches the unauthorized hook inside
    // bodyOrThrow first.
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        // A plain GET: nothing is sent but the key header.
        val req = Request.Builder()
            .url("${Engine.openAiUrl}/models")
            .header("Authorization", "Bearer $apiKey")
            .get()
            .build()
        // The body content is discarded. Only whether the call succeeded matters.
        OpenAiClient.http.newCall(req).execute().use { OpenAiClient.bodyOrThrow(it) }
        // Unit makes the success value Result.success(Unit); the body text from bodyOrThrow is
        // dropped.
        Unit
    }
}
