package com.renveza.appvoice.engine

/**
 * Everything the engine needs from the user's settings. Each host implements this over its own
 * storage.
 */
interface EngineSettings {
    /** The user's own API key. */
    val ownApiKey: String
    /** The key used for calls. */
    val apiKey: String
    /** The voice-cloud token; null when there is none. */
    var cloudToken: String?

    /** Per-install id. */
    val installId: String

    /** Whether the trial is over. */
    val trialOver: Boolean

    /** Models and the switches the engine acts on. */
    val transcribeModel: String
    /**
     * Model names are plain strings; nothing here checks that they are valid.
     */
    val polishModel: String
    val liveModel: String
    /**
     * polishEnabled and liveMode are read-only here, so the engine reads them but only the host's
     * own storage can change them.
     */
    val polishEnabled: Boolean
    val liveMode: Boolean

    /** Whether to use the field's context. */
    val useContext: Boolean
    /** Seconds of silence that stop a take. */
    val silenceStopSec: Int

    /** Learned vocabulary. */
    fun keywordList(): List<String>
    /** Words the user has declined. */
    val declinedWords: Set<String>

    /** Adds [word] to the keywords; [learned] tells whether it was learned automatically. */
    fun addKeyword(word: String, learned: Boolean = false)
    /** Declines [word]. */
    fun declineWord(word: String)
    /** Appends [text] to the history. */
    fun addHistory(text: String)

    /** Called when the cloud rejects [key]. */
    fun onUnauthorized(key: String)
}
