package com.renveza.appvoice.engine

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the maker's account service at [Engine.cloudUrl]: the account and its plan, sign-in,
 * code redeem, and the AI calls of the cloud route ([Ai.Route.Cloud]). Every request goes through
 * [call]; a refused request throws [CloudException], an unreachable service an IOException.
 * Fields that are null are left out of the JSON bodies.
 */
object Cloud {

    /** What [rewrite] does with the text; sent as the lowercase name. */
    enum class Rewrite { Polish, Proofread, Translate, Summarize }

    /** Reserved live-transcription time: [secret] is the realtime key, [maxSeconds] caps the dictation. */
    class LiveGrant(val sessionId: String, val secret: String, val maxSeconds: Int)

    /** The service is used only when its address is set. */
    val enabled: Boolean get() = Engine.cloudUrl.isNotBlank()

    /**
     * Written only by refresh(), and only when a reply parsed.
     */
    private val _account = MutableStateFlow<Account?>(null)
    /** The account as last loaded by [refresh]; null until one has loaded. */
    val account: StateFlow<Account?> = _account.asStateFlow()

    /** Reloads [account]. Never throws: a failure is logged and the last account stays. */
    suspend fun refresh() {
        /**
         * Without an address the account is left as it is, null if never loaded.
         */
        if (!enabled) return
        try {
            _account.value = accountOf(call(Request.Builder().url(url("/account"))))
        } catch (e: CancellationException) {
            // Cancellation is passed on, not logged, so a cancelled caller stops instead of
            // carrying on as if the reload had merely failed. The coroutines CancellationException
            // is this same class.
            throw e
        } catch (t: Throwable) {
            Engine.log("cloud: account refresh failed", t)
        }
    }

    /** The stored session token, else a new session for this install, stored for later calls. */
    internal suspend fun session(): String =
        Engine.settings.cloudToken?.takeIf { it.isNotBlank() }
            ?: call(post("/session", JSONObject().put("installId", Engine.settings.installId).put("client", Engine.client)), auth = false)
                .getString("token").also { Engine.settings.cloudToken = it }

    /** Sends one request off the main thread (see [CloudCallClosure2]) and returns the reply. */
    internal suspend fun call(builder: Request.Builder, auth: Boolean = true, retry: Boolean = true): JSONObject =
        withContext(Dispatchers.IO, CloudCallClosure2(builder, auth, retry))

    /** Opens a connection early with a HEAD on the base (reply ignored), so the next call reuses it. */
    fun warmUp() {
        // Enqueued, so this returns without waiting for the reply.
        OpenAiClient.http.newCall(Request.Builder().url(url("/")).head().build())
            .enqueue(OpenAiClientWarmUpClosure())
    }

    /** [call] marks a phone-call / voice-message recording; [durationMs] is what the plan is charged. */
    suspend fun transcribe(audio: File, prompt: String?, keywords: List<String>, durationMs: Long, call: Boolean = false): String {
        // A null prompt goes out as an empty part, since a form part needs a value. Keywords
        // travel as one JSON array string.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", audio.name, audio.asRequestBody(OpenAiClient.mimeOf(audio).toMediaType()))
            .addFormDataPart("prompt", prompt.orEmpty())
            .addFormDataPart("keywords", JSONArray(keywords).toString())
            .addFormDataPart("durationMs", durationMs.toString())
            .addFormDataPart("call", call.toString())
            .build()
        // Qualified so the request does not read as the call flag.
        return Cloud.call(Request.Builder().url(url("/transcribe")).post(body)).optString("text").trim()
    }

    /**
     * The kind goes out lowercase, for example Proofread as "proofread". A reply without text
     * gives an empty string.
     */
    suspend fun rewrite(kind: Rewrite, text: String, keywords: List<String>): String =
        call(post("/rewrite", JSONObject().put("kind", kind.name.lowercase()).put("text", text).put("keywords", JSONArray(keywords))))
            .optString("text")

    /** Throws [CloudException] `write_limit` when the plan's writes are used up. */
    suspend fun write(
        instruction: String?, action: String?, text: String, app: String?,
        name: String?, style: String?, english: Boolean, chat: String?,
    ): String = call(
        post(
            "/write",
            JSONObject().put("instruction", instruction).put("action", action).put("text", text).put("app", app)
                .put("name", name).put("style", style).put("english", english).put("chat", chat),
        ),
    ).optString("text")

    /** Null when the text holds no clear reminder; throws `remind_limit` when the plan's are used up. */
    suspend fun remind(text: String, now: String): Reminder? =
        call(post("/remind", JSONObject().put("text", text).put("now", now)))
            .optJSONObject("reminder")?.let(Reminder::fromJson)

    /** The `{"actions": [...]}` object, read by [AgentAction.listOf]. */
    suspend fun agent(
        text: String, now: String, app: String?, field: String?, chat: String?,
        memory: List<String>, name: String?, style: String?, english: Boolean,
    ): JSONObject = call(
        post(
            "/agent",
            JSONObject().put("text", text).put("now", now).put("app", app).put("field", field).put("chat", chat)
                .put("memory", JSONArray(memory)).put("name", name).put("style", style).put("english", english),
        ),
    )

    /** One unit-length vector per text, in order. */
    suspend fun embed(texts: List<String>): List<FloatArray> {
        // A reply without "vectors" throws instead of returning an empty list.
        val vectors = call(post("/embed", JSONObject().put("texts", JSONArray(texts)))).getJSONArray("vectors")
        return List(vectors.length()) { i ->
            val v = vectors.getJSONArray(i)
            // JSON numbers arrive as doubles and are narrowed to Float.
            FloatArray(v.length()) { v.getDouble(it).toFloat() }
        }
    }

    /** The assist object; with [extract] the text is a transcript and the reply carries `tasks`. */
    suspend fun assist(text: String, now: String, notes: List<String>, extract: Boolean): JSONObject =
        call(post("/assist", JSONObject().put("text", text).put("now", now).put("notes", JSONArray(notes)).put("extract", extract)))

    suspend fun styleProfile(samples: List<String>, note: String?): String? =
        call(post("/style", JSONObject().put("samples", JSONArray(samples)).put("note", note))).orNull("profile")

    /** Reserves live time; throws [CloudException] `live_limit` when this month's is used up. */
    suspend fun liveSession(prompt: String?, keywords: List<String>): LiveGrant {
        val o = call(post("/live", JSONObject().put("prompt", prompt).put("keywords", JSONArray(keywords))))
        // Each get call throws on a missing field, so a grant is never built from partial data.
        return LiveGrant(o.getString("sessionId"), o.getString("secret"), o.getInt("maxSeconds"))
    }

    /** Settles a [LiveGrant] with the [seconds] actually used. */
    suspend fun liveFinish(sessionId: String, seconds: Int) {
        // The reply carries nothing used here; a refusal still throws.
        call(post("/live/finish", JSONObject().put("sessionId", sessionId).put("seconds", seconds)))
    }

    /** Redeems a plan code, then reloads the account. Refusals: `bad_code`, `code_used`, `code_expired`, `code_revoked`. */
    suspend fun redeem(code: String) {
        call(post("/redeem", JSONObject().put("code", code)))
        // A refused code throws from call() above, so the reload runs only after a successful
        // redeem. refresh() itself never throws.
        refresh()
    }

    /** Signs this install in with a Google ID token, keeps the new session token, then reloads the account. */
    suspend fun signInWithGoogle(idToken: String) {
        // Sent without auth, so sign-in works even when this install has no session yet.
        val o = call(post("/auth/google", JSONObject().put("idToken", idToken).put("installId", Engine.settings.installId)), auth = false)
        // Stored before refresh(); session() returns a stored token before it asks for a new one,
        // so later calls use this one.
        Engine.settings.cloudToken = o.getString("token")
        refresh()
    }

    /**
     * The text to show for a refused cloud request. Codes are checked before statuses, so a
     * `quota` reply sent with 429 reads as quota, not as a rate limit. Anything unknown shows the
     * service's own message, or a generic text when it sent none.
     */
    fun friendlyError(t: CloudException): String {
        val T = Engine.texts
        // With no account loaded the plan is null, which counts as not paid.
        val paid = account.value?.plan.let { it == Plan.Pro || it == Plan.Code }
        return when {
            // A 401 wins over every code, so a quota or locked code sent with 401 still reads as
            // signed out.
            t.code == "signed_out" || t.status == 401 -> T[Msg.SignedOut]
            t.code == "quota" -> T[if (paid) Msg.CloudQuotaPaid else Msg.CloudQuota]
            t.code == "locked" -> T[Msg.CloudLocked]
            t.code == "rate_limited" || t.status == 429 -> T[Msg.CloudRate]
            t.code == "write_limit" -> T[Msg.WriteLimit]
            t.code == "remind_limit" -> T[Msg.RemindLimit]
            // Reached only when no code above matched, so a 5xx reply carrying a known code shows
            // that code's text.
            t.status in 500..599 -> T[Msg.ServiceDown]
            // CloudException's message falls back to the code, which is no text for a person.
            else -> t.message?.takeIf { it != t.code } ?: T[Msg.Unexpected]
        }
    }

    /**
     * Trailing slashes are trimmed from the base, so a base ending in "/" plus "/live" still joins
     * with a single slash.
     */
    private fun url(path: String) = Engine.cloudUrl.trimEnd('/') + path

    private fun post(path: String, body: JSONObject) =
        Request.Builder().url(url(path)).post(body.toString().toRequestBody("application/json".toMediaType()))

    /**
     * isNull is true both for an absent key and for a JSON null, so either gives null.
     */
    private fun JSONObject.orNull(key: String): String? = if (isNull(key)) null else getString(key)

    /** Plan by enum name, features by [Feature.key]; unknown feature keys are skipped. */
    private fun accountOf(o: JSONObject): Account {
        // Absent feature or flag arrays read as empty.
        val keys = o.optJSONArray("features")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val flags = o.optJSONArray("flags")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        // An unknown plan name makes valueOf throw, so refresh() logs the failure and keeps the
        // previous account instead of loading a partial one.
        return Account(
            plan = Plan.valueOf(o.getString("plan")),
            features = Feature.entries.filter { it.key in keys }.toSet(),
            minutes = o.optInt("minutes"),
            usedSeconds = o.optInt("usedSeconds"),
            byok = o.optBoolean("byok"),
            until = if (o.isNull("until")) null else o.getLong("until"),
            email = o.orNull("email"),
            name = o.orNull("name"),
            userId = o.optString("userId"),
            writesLeft = if (o.isNull("writesLeft")) null else o.getInt("writesLeft"),
            flags = flags.toSet(),
            weekly = o.optBoolean("weekly"),
        )
    }
}
