package com.renveza.appvoice.engine

import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * One chat-model call that reads a spoken request as a reminder or a calendar event. Returns the
 * parsed [Reminder], or null when the reply is not JSON or not a usable reminder.
 */
internal class OpenAiClientRemindClosure2(
    private val model: String,
    private val now: String,
    private val text: String,
    private val apiKey: String,
) : suspend (CoroutineScope) -> Reminder? {

    /**
     * Transport and status errors still throw from bodyOrThrow; only an unusable answer becomes
     * null.
     */
    override suspend fun invoke(scope: CoroutineScope): Reminder? {
        // The request is fenced so the model reads it as data; relative times are worked out
        // from NOW.
        val user = "NOW: $now\nREQUEST:\n${fence(text)}"
        // json_object mode asks for a JSON reply, but the content arrives as a string and is still
        // parsed defensively below.
        val body = JSONObject()
            .put("model", model)
            .put("response_format", JSONObject().put("type", "json_object"))
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", OpenAiClient.REMIND_INSTRUCTIONS))
                .put(JSONObject().put("role", "user").put("content", user)))
        // The answer is read from choices[0].message.content; a missing content gives "", which
        // fails to parse and yields null.
        val req = Request.Builder()
            .url("${Engine.openAiUrl}/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response on every path; a reply without choices throws like the other
        // chat calls.
        OpenAiClient.http.newCall(req).execute().use { resp ->
            val content = JSONObject(OpenAiClient.bodyOrThrow(resp))
                .getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content")
            // An unreadable answer, or one fromJson rejects, means no reminder.
            return runCatching { JSONObject(content) }.getOrNull()?.let(Reminder::fromJson)
        }
    }

    /** Fences user text as data; a triple quote inside is collapsed so it can't close the fence. */
    private fun fence(s: String): String = "\"\"\"\n" + s.replace("\"\"\"", "\"") + "\n\"\"\""
}
