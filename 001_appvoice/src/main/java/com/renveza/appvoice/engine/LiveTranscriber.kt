package com.renveza.appvoice.engine

import java.util.ArrayList
import java.util.Base64
import java.util.HashSet
import java.util.LinkedHashMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams the microphone to OpenAI Realtime and keeps a transcript current while you speak.
 *
 * Server-side turn detection is off; audio buffers are committed explicitly.
 */
class LiveTranscriber(
    private val apiKey: String,
    private val model: String,
    private val prompt: String?,
    private val keywords: List<String>
) {
    private val lock = Any()
    private var socket: WebSocket? = null

    /** item id to its text. The server streams deltas into one pending item. */
    private val items = LinkedHashMap<String, StringBuilder>()
    private val completed = HashSet<String>()
    private val committed = HashSet<String>()
    private var commitsSent = 0
    private var commitsAcked = 0
    /** Bytes appended since the last commit. */
    private var bytesSinceCommit = 0

    private val preOpen = ArrayList<String>()
    private var opened = false

    private val _text = MutableStateFlow("")
    val text: StateFlow<String> = _text.asStateFlow()

    @Volatile var failed = false
        private set

    fun connect() {
        val req = Request.Builder()
            .url("wss://api.openai.com/v1/realtime?intent=transcription")
            .header("Authorization", "Bearer $apiKey")
            .build()
        // Returns at once; messages sent before onOpen are queued in preOpen.
        socket = OpenAiClient.http.newWebSocket(req, Listener())
    }

    fun sendAudio(pcm: ByteArray) {
        if (failed) return
        val msg = JSONObject()
            .put("type", "input_audio_buffer.append")
            .put("audio", Base64.getEncoder().encodeToString(pcm))
        // Counted before the send so a commit racing this append sees the bytes it will cover.
        synchronized(lock) { bytesSinceCommit += pcm.size }
        send(msg.toString())
    }

    /**
     * The opened check is under lock, and onOpen flushes preOpen and sets opened under that same
     * lock, so nothing queued is sent out of order or lost.
     */
    private fun send(json: String) {
        synchronized(lock) {
            if (!opened) {
                preOpen.add(json)
                return
            }
        }
        socket?.send(json)
    }

    fun commit() {
        synchronized(lock) {
            // At 24 kHz 16-bit mono, 9600 bytes is 200 ms; shorter buffers are not committed so an
            // empty or tiny commit never creates a pending item.
            if (failed || bytesSinceCommit < MIN_COMMIT_BYTES) return
            bytesSinceCommit = 0
            commitsSent++
        }
        send(JSONObject().put("type", "input_audio_buffer.commit").toString())
    }

    /**
     * The last transcript after every committed buffer has had its say. Returns null when nothing
     * usable arrived.
     */
    suspend fun finish(timeoutMs: Long = 7000): String? {
        // Flushes the remaining audio so its transcript is part of what we wait for.
        commit()
        withTimeoutOrNull(timeoutMs) {
            // Polls until every commit is acknowledged and every committed item completed or
            // failed; on timeout the partial text is still returned.
            while (!failed && !isSettled()) delay(40)
        }
        close()
        return _text.value.trim().ifEmpty { null }
    }

    private fun isSettled(): Boolean = synchronized(lock) {
        // commitsAcked counts acks and commit errors, so a rejected commit does not hold finish
        // open.
        commitsAcked >= commitsSent && completed.containsAll(committed)
    }

    fun close() {
        socket?.close(1000, null)
        socket = null
    }

    private fun sessionUpdate(): String {
        val tx = JSONObject()
            .put("model", model)
            .put("languages", JSONArray().put("he").put("en"))
            .put("delay", "low")
        prompt?.let { tx.put("prompt", it) }
        if (keywords.isNotEmpty()) tx.put("keywords", JSONArray(keywords))
        return JSONObject()
            .put("type", "session.update")
            .put(
                "session",
                JSONObject()
                    .put("type", "transcription")
                    .put(
                        "audio",
                        JSONObject().put(
                            "input",
                            JSONObject()
                                .put("format", JSONObject().put("type", "audio/pcm").put("rate", 24000))
                                .put("transcription", tx)
                                .put("turn_detection", JSONObject.NULL)
                        )
                    )
            )
            .toString()
    }

    private fun publish() {
        // Items join in insertion order, which the committed handler fixes to commit order.
        _text.value = items.values.joinToString(" ") { it.toString().trim() }
            .replace(Regex("\\s+"), " ").trim()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
            synchronized(lock) {
                // The session config is sent before any queued audio so the format and model apply
                // from the first chunk.
                ws.send(sessionUpdate())
                preOpen.forEach { ws.send(it) }
                preOpen.clear()
                opened = true
            }
        }

        override fun onMessage(ws: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(lock) {
                when (m.optString("type")) {
                    "conversation.item.input_audio_transcription.delta" -> {
                        val id = m.optString("item_id")
                        // Once completed, the final transcript is authoritative; late deltas are
                        // dropped.
                        if (id !in completed) {
                            items.getOrPut(id) { StringBuilder() }.append(m.optString("delta"))
                            publish()
                        }
                    }
                    "conversation.item.input_audio_transcription.completed" -> {
                        val id = m.optString("item_id")
                        // Replaces the accumulated deltas with the final text.
                        items[id] = StringBuilder(m.optString("transcript"))
                        completed.add(id)
                        publish()
                    }
                    "input_audio_buffer.committed" -> {
                        // Counted even without an item id, so the ack tally matches commitsSent.
                        commitsAcked++
                        val id = m.optString("item_id")
                        if (id.isNotEmpty()) {
                            committed.add(id)
                            items.getOrPut(id) { StringBuilder() } // keep items in commit order
                        }
                    }
                    "conversation.item.input_audio_transcription.failed" -> {
                        // The failed item keeps whatever delta text it had in the transcript.
                        completed.add(m.optString("item_id")) // no text; stop waiting for it
                    }
                    "error" -> {
                        val err = m.optJSONObject("error")
                        val code = err?.optString("code").orEmpty()
                        Engine.log("realtime error: $text", null)
                        // Buffer and commit errors only settle the pending commit; anything else fails the session.
                        if ("buffer" in code || "commit" in code) commitsAcked++ else failed = true
                    }
                }
            }
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            Engine.log("realtime socket failed", t)
            // A 401 on the handshake reports this key to the settings.
            if (response?.code == 401) Engine.settings.onUnauthorized(apiKey)
            failed = true
        }

        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            // Any close other than a normal 1000 counts as a failure.
            if (code != 1000) failed = true
        }
    }

    private companion object {
        /** Smallest amount of appended audio worth committing. */
        const val MIN_COMMIT_BYTES = 9600
    }
}
