package com.renveza.appvoice.engine

import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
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
/**
 * Live transcription preview: streams 24 kHz mono PCM16 to OpenAI's Realtime Transcription endpoint over a
 * WebSocket ([Engine.openAiUrl] as ws/wss + `/realtime?intent=transcription`) and surfaces deltas as [text]. Server turn detection is off;
 * audio accumulates and is committed manually via [commit] once at least a minimum buffer size is reached.
 * Parsing is defensive JSONObject.
 */
class LiveTranscriber(
    private val apiKey: String,
    private val model: String,
    private val prompt: String?,
    private val keywords: List<String>
) {
    /**
     * Guards items, completed, committed, the counters, preOpen and opened. The listener thread
     * and callers touch them concurrently.
     */
    private val lock = Any()
    private var socket: WebSocket? = null
    /** item id to its text. The server streams deltas into one pending item. */
    /** item_id → accumulated transcript. Deltas build it; the .completed event replaces it with the final text. */
    private val items = LinkedHashMap<String, StringBuilder>()
    /** Items already finalized — late delta events for them are ignored.
     *  Also holds failed items so finish() stops waiting on them. */
    private val completed = HashSet<String>()
    /** Item ids confirmed by `input_audio_buffer.committed`; finish() waits until all of them are completed. */
    private val committed = HashSet<String>()
    /** Commits sent to the server. */
    private var commitsSent = 0
    /** Server-side `committed` confirmations received (buffer/commit errors count too). */
    private var commitsAcked = 0
    /** Bytes appended since the last commit. */
    /** Bytes since the last commit. Commits fire once at least [MIN_COMMIT_BYTES] are buffered. */
    private var bytesSinceCommit = 0
    /** Deltas that arrived before any commit was sent. finish() logs when there were none. */
    private var deltasBeforeCommit = 0
    /** JSON queued while the WebSocket isn't open yet; sent in order on open. */
    private val preOpen = ArrayList<String>()
    private var opened = false

    private val _text = MutableStateFlow("")
    /** The live transcript: all items so far joined, updated as deltas stream in. */
    val text = _text.asStateFlow()
    @Volatile var failed = false
        private set

    fun connect() {
        // Nothing is sent here. session.update goes out first from onOpen, and until then send()
        // queues.
        // Returns at once; messages sent before onOpen are queued in preOpen.
        socket = OpenAiClient.http.newWebSocket(
            Request.Builder().url(Engine.openAiUrl.replaceFirst("http", "ws") + "/realtime?intent=transcription")
                .header("Authorization", "Bearer $apiKey").build(),
            Listener()
        )
    }

    /** Stream a chunk of 24 kHz mono 16-bit little-endian PCM. */
    fun sendAudio(pcm: ByteArray) {
        if (failed) return
        val msg = JSONObject().put("type", "input_audio_buffer.append")
            .put("audio", Base64.getEncoder().encodeToString(pcm))
        // Counted even while the message is still queued, so commit() can fire before the socket
        // opens. The commit then stays ordered after its appends.
        // Counted before the send so a commit racing this append sees the bytes it will cover.
        synchronized(lock) { bytesSinceCommit += pcm.size }
        send(msg.toString())
    }

    /**
     * The opened check is under lock, and onOpen flushes preOpen and sets opened under that same
     * lock, so nothing queued is sent out of order or lost.
     */
    /** Send or queue in FIFO order; appends/commits are never reordered. */
    private fun send(json: String) {
        synchronized(lock) {
            // The opened check and the queue add share the lock with onOpen's drain. Otherwise a
            // message could slip between the drain and opened = true and be lost or reordered.
            if (!opened) { preOpen.add(json); return }
        }
        socket?.send(json)
    }

    /**
     * Ask the server to transcribe the audio buffered since the last commit — but only when
     * [MIN_COMMIT_BYTES] have accumulated. [finish] also calls this on release.
     */
    fun commit() {
        synchronized(lock) {
            // At 24 kHz 16-bit mono, 9600 bytes is 200 ms; shorter buffers are not committed so an
            // empty or tiny commit never creates a pending item.
            // commitsSent is bumped under the lock before sending. That way isSettled() already
            // expects the ack that this commit will produce.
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
    /**
     * Flush: commit the buffered audio (if above the minimum), wait up to [timeoutMs] for all commits to be
     * acknowledged and their items completed, then close. Returns the transcript, or null if it is empty.
     */
    suspend fun finish(timeoutMs: Long = 7_000): String? {
        // Runs before the final commit(), so commitsSent counts only the commits made during
        // dictation.
        if (!failed && commitsSent > 0 && deltasBeforeCommit == 0)
            Engine.log("live: no text while speaking, only after pauses ($model)", null)
        // Flushes the remaining audio so its transcript is part of what we wait for.
        commit()
        withTimeoutOrNull(timeoutMs) {
            // Polls every 40 ms. A failure ends the wait early. On timeout the socket is still
            // closed and the partial text is returned.
            // Polls until every commit is acknowledged and every committed item completed or
            // failed; on timeout the partial text is still returned.
            while (!failed && !isSettled()) delay(40)
        }
        close()
        val r = _text.value.trim()
        return r.ifEmpty { null }
    }

    /** True when every commit sent has been acknowledged and every committed item completed. */
    private fun isSettled(): Boolean = synchronized(lock) {
        // Example: 2 sent, 2 acked, committed {a, b}, completed {a} gives false until b completes
        // or fails.
        // commitsAcked counts acks and commit errors, so a rejected commit does not hold finish
        // open.
        commitsAcked >= commitsSent && completed.containsAll(committed)
    }

    fun close() {
        // Code 1000 makes onClosed treat this as a clean shutdown and leave failed unset.
        socket?.close(1000, null)
        socket = null
    }

    private fun sessionUpdate(): String {
        val audio = JSONObject().put("input", JSONObject()
            .put("format", JSONObject().put("type", "audio/pcm").put("rate", 24000))
            .put("transcription", JSONObject().put("model", model)
                .put("languages", JSONArray().put("he").put("en")).put("delay", "low")
                .also { tr ->
                    if (prompt != null) tr.put("prompt", prompt)
                    val kw = keywords
                        .map { it.replace(Regex("[<>\\r\\n]"), " ").trim() }
                        .filter { it.isNotEmpty() }
                    if (kw.isNotEmpty()) tr.put("keywords", JSONArray(kw))
                })
            .put("turn_detection", JSONObject.NULL))
        return JSONObject().put("type", "session.update")
            .put("session", JSONObject().put("type", "transcription").put("audio", audio)).toString()
    }

    private fun publish() {
        // Items are joined in first-seen order with whitespace collapsed. Example: "hi " and "
        // there" become "hi there".
        // Items join in insertion order, which the committed handler fixes to commit order.
        _text.value = items.values.joinToString(" ") { it.toString().trim() }.replace(Regex("\\s+"), " ").trim()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // The session config must precede the queued audio so the audio is transcribed
                // with these settings. opened is flipped in the same lock as the drain.
                // The session config is sent before any queued audio so the format and model apply
                // from the first chunk.
                webSocket.send(sessionUpdate())
                preOpen.forEach { webSocket.send(it) }
                preOpen.clear()
                opened = true
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON are dropped silently.
            val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(lock) {
                when (obj.optString("type")) {
                    // Buffer/commit errors (e.g. committing an empty buffer) still count as an acknowledged
                    // commit so finish() doesn't wait on them; any other error fails the session.
                    "error" -> {
                        val err = obj.optJSONObject("error")
                        val code = err?.optString("code") ?: ""
                        Engine.log("realtime error: $text", null)
                        // Buffer and commit errors only settle the pending commit; anything else fails the session.
                        if (code.contains("buffer") || code.contains("commit")) commitsAcked++
                        else failed = true
                    }
                    "input_audio_buffer.committed" -> {
                        // A commit acknowledged. Track its item id so finish() knows which items
                        // must complete before it's OK to close the socket.
                        // Counted even without an item id, so the ack tally matches commitsSent.
                        commitsAcked++
                        val id = obj.optString("item_id")
                        // Reserves the item's slot at commit time, so its position in the joined
                        // text follows commit order.
                        if (id.isNotEmpty()) { committed.add(id); items.getOrPut(id) { StringBuilder() } }
                    }
                    "conversation.item.input_audio_transcription.delta" -> {
                        // Count deltas that arrive before any commit was sent.
                        if (commitsSent == 0) deltasBeforeCommit++
                        val id = obj.optString("item_id")
                        // Once an item is completed, late deltas for it are discarded so they
                        // cannot append to the final transcript.
                        // Once completed, the final transcript is authoritative; late deltas are
                        // dropped.
                        if (id !in completed) {
                            items.getOrPut(id) { StringBuilder() }.append(obj.optString("delta"))
                            publish()
                        }
                    }
                    "conversation.item.input_audio_transcription.completed" -> {
                        // Authoritative full item transcript — its completion also marks the item delivered.
                        val id = obj.optString("item_id")
                        // The final transcript overwrites whatever the deltas built up for this
                        // item.
                        // Replaces the accumulated deltas with the final text.
                        items[id] = StringBuilder(obj.optString("transcript")); completed.add(id); publish()
                    }
                    // A per-item failure means that item will never complete; count it delivered so finish()
                    // doesn't wait on it.
                    // The failed item keeps whatever delta text it had in the transcript.
                    "conversation.item.input_audio_transcription.failed" -> completed.add(obj.optString("item_id"))
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Engine.log("realtime socket failed: HTTP ${response?.code ?: "-"} ${response?.body?.string()?.take(160) ?: ""}", t)
            // A 401 on the handshake reports this key to the settings.
            // Reports the exact key this instance used, which may differ from the current
            // settings.
            if (response?.code == 401) Engine.settings.onUnauthorized(apiKey)
            failed = true
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // 1000 is our own clean shutdown from close(); any other code means the socket died,
            // so flag `failed` and finish() stops waiting.
            // Any close other than a normal 1000 counts as a failure.
            if (code != 1000) { Engine.log("realtime closed: $code $reason", null); failed = true }
        }
    }

    private companion object {
        /** Smallest amount of appended audio worth committing. */
        // ~0.2 s at 24 kHz 16-bit mono: the minimum buffered audio before a commit is sent.
        const val MIN_COMMIT_BYTES = 9600
    }
}
