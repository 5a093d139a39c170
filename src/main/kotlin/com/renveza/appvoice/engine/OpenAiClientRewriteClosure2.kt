package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One text-in, text-out call to the Responses API: [instructions] as the system text, [text] as
 * the input. Returns the reply's output text, or [text] itself when the reply holds none.
 */
internal class OpenAiClientRewriteClosure2(
    private val model: String,
    private val instructions: String,
    private val text: String,
    private val apiKey: String,
) : suspend (CoroutineScope) -> String {

    /**
     * Only a successful reply with no output text falls back to [text]; an error status throws
     * from bodyOrThrow instead.
     */
    override suspend fun invoke(scope: CoroutineScope): String {
        // The instructions go in their own field, apart from the dictated text in input.
        val payload = JSONObject()
            .put("model", model)
            .put("instructions", instructions)
            .put("input", text)
        val req = Request.Builder()
            .url("${Engine.openAiUrl}/responses")
            .header("Authorization", "Bearer $apiKey")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response on every path, including when bodyOrThrow or JSON parsing
        // throws.
        OpenAiClient.http.newCall(req).execute().use { resp ->
            val body = JSONObject(OpenAiClient.bodyOrThrow(resp))
            // Join the text parts of every output message.
            val out = StringBuilder()
            // A missing "output" array leaves the builder empty, which falls through to the
            // input-echo fallback.
            val output = body.optJSONArray("output")
            if (output != null) {
                // Every output item is scanned, so text from several messages ends up in one
                // string, e.g. "Hi" and " there" give "Hi there".
                for (i in 0 until output.length()) {
                    // Output items without a "content" array, or entries that are not objects,
                    // are skipped instead of failing the whole reply.
                    val content = output.optJSONObject(i)?.optJSONArray("content") ?: continue
                    for (j in 0 until content.length()) {
                        val part = content.optJSONObject(j) ?: continue
                        // Only "output_text" parts are kept. Other part types inside a message
                        // add nothing, and text from several parts or messages is concatenated
                        // with no separator.
                        if (part.optString("type") == "output_text") out.append(part.optString("text"))
                    }
                }
            }
            // Fall back to the input on an unexpected shape — paste the raw dictation rather than fail.
            return out.toString().trim().ifEmpty { text }
        }
    }
}
