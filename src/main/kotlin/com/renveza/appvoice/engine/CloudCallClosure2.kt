package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

/**
 * Runs one cloud request, auth first. On a 401 with [retry] it drops the stored token
 * and calls again once without retry; any other non-2xx throws [CloudException].
 */
internal class CloudCallClosure2(
    private val builder: Request.Builder,
    private val auth: Boolean,
    private val retry: Boolean,
) : suspend (CoroutineScope) -> JSONObject {

    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        // Status 0 marks that no request was sent.
        if (!Cloud.enabled) throw CloudException(0, "cloud_off")
        if (Engine.client.isNotBlank()) builder.header("X-Client", Engine.client)
        val request = if (auth) {
            val s = Cloud.session()
            builder.header("Authorization", "Bearer $s").build()
        } else builder.build()
        return OpenAiClient.http.newCall(request).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // A blank 2xx body becomes an empty object instead of a JSON parse failure.
            if (res.isSuccessful) return@use JSONObject(body.ifBlank { "{}" })
            // An unparsable error body yields null, so the code falls back to http_<status> and
            // the message to that code.
            val err = runCatching { JSONObject(body) }.getOrNull()
            if (res.code == 401 && auth && retry) {
                Engine.settings.cloudToken = null // token died: one fresh session, one retry
                // The retry reuses the same builder, so the Authorization header set above is
                // replaced with the new session's token rather than duplicated.
                return@use Cloud.call(builder, auth, false)
            }
            throw CloudException(
                status = res.code,
                code = err?.optString("error")?.takeIf { it.isNotBlank() } ?: "http_${res.code}",
                message = err?.optString("message")?.takeIf { it.isNotBlank() },
            )
        }
    }
}
