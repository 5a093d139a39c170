package com.renveza.appvoice.engine

import com.renveza.appvoice.data.Style
import java.io.File

/**
 * Where AI requests go. The person's own key is used when the cloud is off or the account is
 * in "bring your own key" mode; otherwise the cloud when it is enabled, else the trial key.
 */
object Ai {
    enum class Route { OwnKey, Cloud, TrialKey, None }

    fun route(): Route = when {
        // An own key wins only when the cloud is off, or when the signed-in account is in byok
        // mode; with no account loaded yet, a cloud that is on takes precedence.
        Engine.settings.ownApiKey != null &&
            (!Cloud.enabled || Cloud.account.value?.byok == true) -> Route.OwnKey

        Cloud.enabled -> Route.Cloud
        Engine.settings.apiKey != null -> Route.TrialKey
        else -> Route.None
    }

    val ready: Boolean get() = route() != Route.None

    /**
     * Whether this account's plan includes a feature. A hard gate: when the cloud is what
     * decides, a feature the plan doesn't grant (or no account at all) means unavailable.
     * Every other route always passes.
     */
    fun has(feature: Feature): Boolean {
        // Only the Cloud route checks the plan; a missing account or feature set fails the check.
        if (route() == Route.Cloud) {
            if (Cloud.account.value?.features?.contains(feature) != true) return false
        }
        return true
    }

    /**
     * Reached only off the Cloud route; on TrialKey this is the key, but on OwnKey it still reads
     * apiKey and throws when that is null.
     */
    private fun key(): String = Engine.settings.apiKey ?: error("no key")

    suspend fun transcribe(
        audio: File, prompt: String?, keywords: List<String>, durationMs: Long, call: Boolean = false,
    ): String = when (route()) {
        Route.Cloud -> Cloud.transcribe(audio, prompt, keywords, durationMs, call)
        else -> OpenAiClient.transcribe(key(), Engine.settings.transcribeModel, audio, keywords, prompt)
    }

    suspend fun rewrite(kind: Cloud.Rewrite, text: String, keywords: List<String> = emptyList()): String {
        // Redact sensitive text before it leaves the device, and put it back after. Done
        // once here so every route — cloud, own key, trial key — gets the same protection.
        val r = Redactor.protect(text)
        // The model works on redacted text, and restore puts the originals back into its reply.
        return r.restore(rewriteRaw(kind, r.text, keywords))
    }

    private suspend fun rewriteRaw(kind: Cloud.Rewrite, text: String, keywords: List<String>): String =
        when (route()) {
            Route.Cloud -> Cloud.rewrite(kind, text, keywords)
            else -> {
                val m = Engine.settings.polishModel
                when (kind) {
                    Cloud.Rewrite.Polish -> OpenAiClient.polish(key(), m, text, keywords)
                    Cloud.Rewrite.Proofread -> OpenAiClient.proofread(key(), m, text)
                    Cloud.Rewrite.Translate -> OpenAiClient.translate(key(), m, text, keywords)
                    Cloud.Rewrite.Summarize -> OpenAiClient.summarize(key(), m, text)
                }
            }
        }

    /** Compose or rewrite, tailored to the app being written in and to how this person writes. */
    suspend fun write(
        instruction: String?,
        action: String,
        text: String,
        app: String,
        english: Boolean,
    ): String {
        // Redact both the text and the instruction before they leave the device.
        val r = Redactor.protect(text, instruction ?: "")
        // Parts come back in the order passed to protect, so 0 is the text and 1 the instruction.
        // A null instruction stays null rather than becoming the redacted empty string.
        return r.restore(writeRaw(instruction?.let { r.parts[1] }, action, r.parts[0], app, english))
    }

    private suspend fun writeRaw(
        instruction: String?, action: String, text: String, app: String, english: Boolean,
    ): String {
        // The account name may be null, both when signed out and when the server omits it.
        val name = Cloud.account.value?.name
        val style = Style.hint()
        return when (route()) {
            Route.Cloud -> Cloud.write(instruction, action, text, app, name, style, english)
            else -> OpenAiClient.write(
                key(), Engine.settings.polishModel, instruction, action, text, app,
                name, style, english,
            )
        }
    }

    /** A short written portrait of how a person writes, from writing samples. */
    suspend fun styleProfile(samples: List<String>, note: String?): String {
        // The samples are redacted before they leave the device.
        val safe = samples.map { Redactor.redact(it) }
        // Route is read again on each call, so settings or sign-in changes take effect on the next
        // request.
        return when (route()) {
            Route.Cloud -> Cloud.styleProfile(safe, note)
            else -> OpenAiClient.styleProfile(key(), Engine.settings.polishModel, safe, note)
        }
    }

    fun friendlyError(t: Throwable): String = when (t) {
        is CloudException -> Cloud.friendlyError(t)
        else -> OpenAiClient.friendlyError(t)
    }
}
