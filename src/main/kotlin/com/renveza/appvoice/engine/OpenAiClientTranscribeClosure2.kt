package com.renveza.appvoice.engine

import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * One speech-to-text call: uploads [audio] as multipart form data and returns the transcript,
 * trimmed. The caller's [prompt] and the user's [keywords] go along as the prompt that steers the
 * spelling of names.
 */
internal class OpenAiClientTranscribeClosure2(
    private val model: String,
    private val audio: File,
    private val apiKey: String,
    private val prompt: String?,
    private val keywords: List<String>,
) : suspend (CoroutineScope) -> String {

    /**
     * The hint joins a non-blank prompt and the comma-separated keywords with a newline, e.g.
     * prompt "Notes" and keywords ["Alpha", "Beta"] give "Notes\nAlpha, Beta". A blank prompt is
     * dropped, so keywords alone are sent by themselves, and an empty keyword list adds nothing.
     */
    override suspend fun invoke(scope: CoroutineScope): String {
        // The prompt part is appended after the file part, because the hint is only known
        // after the form is started. Multipart fields are named, so this order is accepted.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
            // json: the "text" field is read back.
            .addFormDataPart("response_format", "json")
            .addFormDataPart("file", audio.name, audio.asRequestBody(OpenAiClient.mimeOf(audio).toMediaType()))
        // The caller's prompt and the user's known terms steer the spelling of names.
        val hint = listOfNotNull(
            prompt?.takeIf { it.isNotBlank() },
            keywords.joinToString(", ").takeIf { it.isNotEmpty() },
        ).joinToString("\n")
        // The prompt field is added only when there is a hint, so a call with no prompt and no
        // keywords sends no prompt part at all.
        if (hint.isNotEmpty()) form.addFormDataPart("prompt", hint)
        // form.build() runs only here, after the optional prompt part, so a part added later would
        // be left out.
        val req = Request.Builder()
            .url("${Engine.openAiUrl}/audio/transcriptions")
            .header("Authorization", "Bearer $apiKey")
            .post(form.build())
            .build()
        // The response is closed by use even when bodyOrThrow throws. A missing or non-string
        // "text" yields "", which trims to an empty transcript rather than an error.
        OpenAiClient.http.newCall(req).execute().use { resp ->
            return JSONObject(OpenAiClient.bodyOrThrow(resp)).optString("text").trim()
        }
    }
}
