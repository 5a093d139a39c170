package com.renveza.appvoice.engine

/**
 * Everything the engine needs from the user's settings. Each host implements this over its own
 * storage.
 */
/** Everything the engine reads from and reports to the platform, so the engine never reaches into
 *  one platform's storage directly. */
interface EngineSettings {
    /** The user's own API key. */
    val ownApiKey: String?          // the user's own key (null if none)
    /** The key used for calls. */
    /**
     * Can differ from ownApiKey. The engine must send this one, and onUnauthorized receives
     * whichever key was rejected.
     */
    val apiKey: String?             // the key the engine's calls use
    /** The voice-cloud token; null when there is none. */
    /** Cloud session token (mutable: set at sign-in). Null = not connected. */
    var cloudToken: String?
    /** Per-install id. */
    val installId: String
    /** Whether the trial is over. */
    /**
     * Read-only here. The platform decides when the trial ends.
     */
    val trialOver: Boolean          // true once the free trial is used up
    /** Models and the switches the engine acts on. */
    val transcribeModel: String
    /**
     * Model names are plain strings; nothing here checks that they are valid.
     */
    val polishModel: String
    /** Realtime model for the live transcription preview. */
    val liveModel: String
    /**
     * polishEnabled and liveMode are read-only here, so the engine reads them but only the host's
     * own storage can change them.
     */
    val polishEnabled: Boolean
    /** Show a live preview of the transcription while you dictate. */
    val liveMode: Boolean
    /** Whether to use the field's context. */
    val useContext: Boolean
    /** Seconds of silence that stop a take. */
    /** Auto-stop recording this many seconds after you stop talking (0 = off). */
    val silenceStopSec: Int
    /** Per-app English toggle. */
    fun englishIn(app: String): Boolean = false
    fun setEnglishIn(app: String, on: Boolean) {}
    /** Records that a feature has been used. No-op by default. */
    fun markTried(feature: String) {}
    /** Learned vocabulary. */
    /**
     * Returns a plain list. addKeyword and declineWord change the platform's copy, not an earlier
     * returned list.
     */
    fun keywordList(): List<String>
    /** Words the user has declined. */
    /** Words/phrases the user declined — never auto-suggest them again. */
    val declinedWords: Set<String>
    /** Adds [word] to the keywords; [learned] tells whether it was learned automatically. */
    /** @param learned true when the word was learned automatically rather than added by the user. */
    fun addKeyword(word: String, learned: Boolean = false)
    /** Declines [word]. */
    fun declineWord(word: String)
    /** Appends [text] to the history. */
    fun addHistory(text: String)
    /** Called when the server rejected [key] as unauthorized. */
    fun onUnauthorized(key: String?)
}
