package com.renveza.appvoice.engine

import com.renveza.appvoice.data.Style
import java.io.File

/**
 * Where AI requests go. The person's own key is used when the cloud is off or the account is
 * in "bring your own key" mode; otherwise the cloud when it is enabled, else the trial key.
 */
/**
 * The single seam every feature uses.
 *
 * Each call goes either through the cloud account ([Cloud]) or directly to
 * OpenAI ([OpenAiClient]) with a key from Settings — see [route].
 *
 * Text is redacted before it leaves the device and restored in the result.
 */
object Ai {

    /**
     * How we reach the AI right now.
     * - [OwnKey] — the user's own OpenAI key, used direct.
     * - [Cloud] — the AppVoice cloud account.
     * - [TrialKey] — the configured API key, direct to OpenAI.
     * - [None] — no key and no cloud account.
     */
    enum class Route { OwnKey, Cloud, TrialKey, None }

    fun route(): Route = when {
        // The user's own key wins unless the cloud is on and the account hasn't
        // opted into bring-your-own-key.
        // An own key wins only when the cloud is off, or when the signed-in account is in byok
        // mode; with no account loaded yet, a cloud that is on takes precedence.
        Engine.settings.ownApiKey != null && (!Cloud.enabled || Cloud.account.value?.byok == true) -> Route.OwnKey
        // Reached when the cloud is on and the own-key condition above did not hold, so the trial
        // key is ignored whenever the cloud is enabled.
        Cloud.enabled -> Route.Cloud
        // Used only when the cloud is off and there is no own key.
        Engine.settings.apiKey != null -> Route.TrialKey
        else -> Route.None
    }

    /**
     * Recomputed on every read, so it follows settings and account changes without caching.
     */
    val ready: Boolean get() = route() != Route.None

    /**
     * Whether this account's plan includes a feature. A hard gate: when the cloud is what
     * decides, a feature the plan doesn't grant (or no account at all) means unavailable.
     * Every other route always passes.
     */
    /**
     * Can this account use [feature] on the current route? On direct routes nothing
     * is hidden; on the cloud route it's the account's feature list.
     */
    fun has(feature: Feature): Boolean =
        // Only the Cloud route checks the plan; a missing account or feature set fails the check.
        route() != Route.Cloud || (Cloud.account.value?.features?.contains(feature) == true)

    /**
     * Reached only off the Cloud route; on TrialKey this is the key, but on OwnKey it still reads
     * apiKey and throws when that is null.
     */
    /**
     * Throws IllegalStateException when no trial key is set; it is read only on non-cloud routes.
     * On the OwnKey route this still reads apiKey rather than ownApiKey, so a user key alone does
     * not satisfy it.
     */
    private val key get() = Engine.settings.apiKey ?: error("no key")

    /** Opens a warm connection to the active route. */
    fun warmUp() {
        // Every route other than Cloud, including None, warms the direct client.
        if (route() == Route.Cloud) Cloud.warmUp() else OpenAiClient.warmUp()
    }

    suspend fun transcribe(audio: File, prompt: String?, keywords: List<String>, durationMs: Long, call: Boolean = false): String =
        if (route() == Route.Cloud) Cloud.transcribe(audio, prompt, keywords, durationMs, call)
        else OpenAiClient.transcribe(key, Engine.settings.transcribeModel, audio, keywords, prompt)

    /**
     * Rewrites [text] via the active route, with secrets redacted on the way out
     * and restored in the result.
     */
    suspend fun rewrite(kind: Cloud.Rewrite, text: String, keywords: List<String> = emptyList()): String {
        // Redact sensitive text before it leaves the device, and put it back after. Done
        // once here so every route — cloud, own key, trial key — gets the same protection.
        // The redacted text is what goes out; restore maps placeholders the model echoes back to
        // the original values, so the result carries the real secrets again.
        // The model works on redacted text, and restore puts the originals back into its reply.
        val p = Redactor.protect(text); return p.restore(rewriteRaw(kind, p.text, keywords))
    }

    private suspend fun rewriteRaw(kind: Cloud.Rewrite, text: String, keywords: List<String>): String =
        if (route() == Route.Cloud) Cloud.rewrite(kind, text, keywords)
        else {
            val m = Engine.settings.polishModel
            when (kind) {
                Cloud.Rewrite.Polish -> OpenAiClient.polish(key, m, text, keywords)
                Cloud.Rewrite.Proofread -> OpenAiClient.proofread(key, m, text)
                Cloud.Rewrite.Translate -> OpenAiClient.translate(key, m, text, keywords)
                Cloud.Rewrite.Summarize -> OpenAiClient.summarize(key, m, text)
            }
        }

    /** Compose or rewrite, tailored to the app being written in and to how this person writes. */
    /**
     * "Write mode" / voice edit — transform [text] (or write fresh from a voice
     * command) via the active route.
     */
    suspend fun write(instruction: String?, action: String?, text: String, app: String?, english: Boolean, chat: String? = null): String {
        // Strip secrets from the text, the instruction and the chat before they
        // leave the device, on every route.
        // Redact both the text and the instruction before they leave the device.
        val p = Redactor.protect(text, instruction ?: "")
        // Chat is redacted one way; its placeholders stay in the request and are not restored.
        val safeChat = chat?.let { Redactor.redact(it) }
        // Parts come back in the order passed to protect, so 0 is the text and 1 the instruction.
        // A null instruction stays null rather than becoming the redacted empty string.
        return p.restore(
            writeRaw(instruction?.let { p.parts[1] }, action, p.parts[0], app, english, safeChat)
        )
    }

    private suspend fun writeRaw(instruction: String?, action: String?, text: String, app: String?, english: Boolean, chat: String?): String {
        // The name comes from the cloud account even on direct routes; it is null when there is no
        // account.
        // The account name may be null, both when signed out and when the server omits it.
        val name = Cloud.account.value?.name
        val style = Style.hint()
        return if (route() == Route.Cloud) Cloud.write(instruction, action, text, app, name, style, english, chat)
        else OpenAiClient.write(key, Engine.settings.polishModel, instruction, action, text, app, name, style, english, chat)
    }

    /**
     * Reminder intent extraction via the active route. Returns null when no
     * reminder was found.
     */
    suspend fun remind(text: String, now: String = Reminders.now()): Reminder? {
        val p = Redactor.protect(text)
        val r = if (route() == Route.Cloud) Cloud.remind(p.parts[0], now)
                else OpenAiClient.remind(key, Engine.settings.polishModel, p.parts[0], now)
        // Only title and location are restored; any other field of the reminder keeps whatever
        // placeholder the model returned.
        return r?.copy(title = p.restore(r.title), location = r.location?.let(p::restore))
    }

    /**
     * Voice agent via the active route. Returns the parsed [AgentAction] list with
     * the redacted values restored.
     */
    suspend fun agent(text: String, field: String?, app: String?, chat: String?, memory: List<String>, english: Boolean, now: String = Reminders.now()): List<AgentAction> {
        // The voice command, the field text, the remembered facts and the chat are
        // all redacted before they leave the device.
        val p = Redactor.protect(text, field ?: "", *memory.toTypedArray())
        // Parts follow the protect argument order: 0 is the command, 1 the field (an empty string
        // when field is null), and 2 onward the memory entries in order. With three memories the
        // parts list has five entries.
        val safeField = field?.let { p.parts[1] }
        val safeMemory = p.parts.drop(2)
        // Chat goes through redact, not protect, so its placeholders are never restored; only
        // values from text, field and memory can come back.
        val safeChat = chat?.let { Redactor.redact(it) }
        val name = Cloud.account.value?.name
        val style = Style.hint()
        val parsed = if (route() == Route.Cloud) Cloud.agent(p.parts[0], now, app, safeField, safeChat, safeMemory, name, style, english)
                     else OpenAiClient.agent(key, Engine.settings.polishModel, p.parts[0], now, app, safeField, safeChat, safeMemory, name, style, english)
        // Restore original secret values into whatever came back (a placeholder the
        // model echoed into a Write / Note / Remind is put back as the real value).
        return AgentAction.listOf(parsed).map { a -> when (a) {
            is AgentAction.Write -> AgentAction.Write(p.restore(a.text))
            is AgentAction.Remind -> AgentAction.Remind(a.reminder.copy(title = p.restore(a.reminder.title), location = a.reminder.location?.let(p::restore)))
            is AgentAction.Note -> AgentAction.Note(p.restore(a.text))
            is AgentAction.Answer -> AgentAction.Answer(p.restore(a.text), a.found)
            is AgentAction.Tasks -> AgentAction.Tasks(a.tasks.map { t -> t.copy(title = p.restore(t.title)) })
            AgentAction.Unknown -> a
        } }
    }

    /** Embeddings for semantic memory via the active route. */
    suspend fun embed(texts: List<String>): List<FloatArray> {
        // Plain redact with no restore, since embeddings return vectors rather than text. The
        // vectors are computed on redacted text, so matching works against that form.
        val safe = texts.map(Redactor::redact) // embeddings leave the device too
        return if (route() == Route.Cloud) Cloud.embed(safe) else OpenAiClient.embed(key, safe)
    }

    /**
     * "Brain Dump → smart tasks": extracts actionable tasks from a transcript via
     * the active route.
     */
    suspend fun extractTasks(transcript: String, now: String = Reminders.now()): List<TaskSuggestion> {
        val p = Redactor.protect(transcript)
        val parsed = if (route() == Route.Cloud)
            // An empty list and true are passed the same way on both routes; the parsed result is
            // read only for tasks, and each title is restored.
            Cloud.assist(p.parts[0], now, emptyList(), true)
        else OpenAiClient.assist(key, Engine.settings.polishModel, p.parts[0], now, emptyList(), true)
        return AssistResult.tasksOf(parsed).map { it.copy(title = p.restore(it.title)) }
    }

    /** "From your writing" — builds a style profile from writing samples via the active route. */
    /** A short written portrait of how a person writes, from writing samples. */
    suspend fun styleProfile(samples: List<String>, note: String?): String? {
        // Strip anything that looks like a credential before the samples leave the device.
        // The samples are redacted before they leave the device.
        val safe = samples.map(Redactor::redact)
        // The samples are redacted with no restore step, so the returned profile may contain
        // placeholders.
        // Route is read again on each call, so settings or sign-in changes take effect on the next
        // request.
        return if (route() == Route.Cloud) Cloud.styleProfile(safe, note)
        else OpenAiClient.styleProfile(key, Engine.settings.polishModel, safe, note.orEmpty())
    }

    /**
     * Only CloudException goes to the cloud formatter; every other throwable, including ones
     * raised on the cloud route, is formatted by the direct client.
     */
    fun friendlyError(t: Throwable): String =
        if (t is CloudException) Cloud.friendlyError(t) else OpenAiClient.friendlyError(t)
}
