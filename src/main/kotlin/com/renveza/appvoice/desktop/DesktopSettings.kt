package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.EngineSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import java.util.UUID

// Settings persist via FileStore; secrets (api key, cloud token) are
// encrypted with Secrets before storing
/**
 * The desktop form of the settings: persisted to a properties file, with a single in-memory
 * mirror in [prefs]. The UI setters write through the [FileStore] and then re-emit [prefs].
 *
 * Implements [EngineSettings], so it also serves as the engine's settings view. The logic
 * helpers ([keywordList], [addKeyword]) read straight off [prefs].
 */
object DesktopSettings : EngineSettings {
    const val DEFAULT_TRANSCRIBE_MODEL = "gpt-transcribe"
    const val DEFAULT_POLISH_MODEL = "gpt-6-luna"
    const val DEFAULT_LIVE_MODEL = "gpt-live-transcribe"
    private const val MAX_HISTORY = 20

    private val sp = FileStore("settings")

    private val _prefs = MutableStateFlow(DesktopPrefs())
    val prefs: StateFlow<DesktopPrefs> = _prefs.asStateFlow()

    init { reload() }

    private fun reload() {
        _prefs.value = DesktopPrefs(
            enabled = sp.getBoolean("enabled", true),
            hasApiKey = sp.getString("api_key") != null,
            transcribeModel = sp.getString("transcribe_model") ?: DEFAULT_TRANSCRIBE_MODEL,
            polishEnabled = sp.getBoolean("polish", false),
            useContext = sp.getBoolean("use_context", true),
            liveMode = sp.getBoolean("live_mode", false),
            liveModel = sp.getString("live_model") ?: DEFAULT_LIVE_MODEL,
            polishModel = sp.getString("polish_model") ?: DEFAULT_POLISH_MODEL,
            silenceStopSec = sp.getInt("silence_stop_sec", 3),
            keywords = sp.getString("keywords") ?: "",
            history = sp.getString("history")?.let { a ->
                val j = JSONArray(a); (0 until j.length()).map { j.getString(it) }
            } ?: emptyList(),
            hotkey = runCatching { Hotkey.valueOf(sp.getString("hotkey")!!) }.getOrNull() ?: Hotkey.CtrlWin,
            language = sp.getString("language") ?: "auto",
            sounds = sp.getBoolean("sounds", true),
            microphone = sp.getString("microphone"),
            selectionCommands = sp.getBoolean("selection_commands", true),
            triedFeats = stringSet("tried"),
            styleAsked = sp.getBoolean("style_asked", false),
        )
    }

    /**
     * Unreadable JSON yields an empty set instead of throwing, unlike the history and
     * declined_words parsing, which would throw on bad input.
     */
    private fun stringSet(key: String): Set<String> =
        (sp.getString(key)?.let { runCatching { val a = JSONArray(it); (0 until a.length()).map { i -> a.getString(i) } }.getOrNull() }
            ?: emptyList()).toSet()

    private fun putStringSet(key: String, v: Set<String>) = sp.putString(key, JSONArray(v.toList()).toString())

    /**
     * Every write through edit is followed by reload so collectors of prefs see the new value;
     * plain sp writes elsewhere skip this unless they reload themselves.
     */
    private fun edit(block: FileStore.() -> Unit) { sp.block(); reload() }

    // --- EngineSettings ---

    /**
     * The key is stored only encrypted; prefs carries just hasApiKey, so the plaintext never
     * enters the state flow.
     */
    override val ownApiKey: String? get() = sp.getString("api_key")?.let { Secrets.decrypt(it) }
    override val apiKey: String? get() = ownApiKey
    override var cloudToken: String?
        get() = sp.getString("cloud_token")?.let { Secrets.decrypt(it) }
        // Null clears the token; any other value is stored encrypted, never as plain text.
        set(v) = if (v == null) sp.remove("cloud_token") else sp.putString("cloud_token", Secrets.encrypt(v))
    /**
     * Generated on the first read and stored without dashes, so every later read returns the same
     * 32-character hex id.
     */
    override val installId: String
        get() = sp.getString("install_id") ?: UUID.randomUUID().toString().replace("-", "")
            .also { sp.putString("install_id", it) }
    // Always false on desktop.
    override val trialOver: Boolean get() = false
    override val transcribeModel get() = _prefs.value.transcribeModel
    override val polishModel get() = _prefs.value.polishModel
    override val liveModel get() = _prefs.value.liveModel
    override val polishEnabled get() = _prefs.value.polishEnabled
    override val liveMode get() = _prefs.value.liveMode
    override val useContext get() = _prefs.value.useContext
    override val silenceStopSec get() = _prefs.value.silenceStopSec
    override fun keywordList(): List<String> =
        _prefs.value.keywords.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    override fun addKeyword(word: String, learned: Boolean) {
        // Commas are replaced because keywords are stored comma-joined; a comma inside a word
        // would split it into two on the next keywordList().
        // Commas are the stored separator, so a comma inside a keyword would split it into two
        // entries on the next read; "a,b" is kept as "a b".
        val w = word.trim().replace(",", " ")
        if (w.isEmpty()) return
        val cur = keywordList()
        // Duplicates are matched case-insensitively, so "API" is not added when "api" is already
        // present.
        // Duplicates are checked case-insensitively, so adding "Kotlin" when "kotlin" is stored
        // does nothing; the stored list is rewritten with ", " joins.
        if (cur.none { it.equals(w, ignoreCase = true) }) setKeywords((cur + w).joinToString(", "))
    }
    /**
     * Removal matches exactly, so a differently cased entry stays.
     * Removal matches exactly, unlike the case-insensitive check in addKeyword, so "Kotlin" does
     * not remove "kotlin".
     */
    fun removeKeyword(word: String) = setKeywords(keywordList().filter { it != word }.joinToString(", "))
    override val declinedWords: Set<String>
        get() = (sp.getString("declined_words")?.let { val a = JSONArray(it); (0 until a.length()).map { i -> a.getString(i) } }
            ?: emptyList()).toSet()
    /**
     * Declined words change no field of prefs, so no reload is needed.
     */
    // Declined words are a set, so declining a word twice stores it only once.
    override fun declineWord(word: String) = sp.putString("declined_words", JSONArray(declinedWords + word).toString())
    /**
     * Newest entry goes first and the list is cut to MAX_HISTORY, so with 20 stored the 21st call
     * drops the oldest; duplicates are kept as separate entries.
     */
    // Newest entry goes first and the list is cut to MAX_HISTORY; with 20 stored, adding one
    // drops the oldest.
    // Writes straight to the store and then reloads, the same pattern as edit, so prefs
    // reflects the new history.
    override fun addHistory(text: String) { sp.putString("history", JSONArray((listOf(text) + _prefs.value.history).take(MAX_HISTORY)).toString()); reload() }
    override fun onUnauthorized(key: String?) {}
    override fun englishIn(app: String): Boolean = stringSet("english_apps").contains(app)
    override fun setEnglishIn(app: String, on: Boolean) {
        val apps = stringSet("english_apps")
        putStringSet("english_apps", if (on) apps + app else apps - app)
    }
    override fun markTried(feature: String) {
        val t = stringSet("tried")
        // Reloads only when the feature is new, so repeat calls emit nothing.
        if (feature !in t) { putStringSet("tried", t + feature); reload() }
    }

    // --- Mutations the UI calls ---

    fun hintCount(key: String): Int = sp.getInt("hint_$key", 0)
    fun countHint(key: String) = sp.putInt("hint_$key", hintCount(key) + 1)

    // Counts each call and offers the AI-cleanup suggestion twice: once after
    // 3 calls and once after 33, then never again.
    fun polishOfferDue(): Boolean {
        val n = sp.getInt("polish_long", 0) + 1
        val shown = sp.getInt("polish_offer_shown", 0)
        // Two offers only: the first when the count reaches 3, the second at 33; once shown is 2
        // neither branch matches, so it stays false while the count keeps growing.
        val due = (shown == 0 && n >= 3) || (shown == 1 && n >= 33)
        // The count is stored on every call, due or not, so the next call sees n + 1.
        sp.putInt("polish_long", n)
        if (due) sp.putInt("polish_offer_shown", shown + 1)
        return due
    }

    // Answer the style question: sets AI cleanup and remembers it was asked,
    // in a single reload.
    fun answerStyle(clean: Boolean) {
        // Both values are written before one reload, so collectors never see polish changed
        // without style_asked.
        sp.putBoolean("polish", clean); sp.putBoolean("style_asked", true)
        reload()
    }

    // setters persist + refresh (UI binds to prefs)
    // A blank key removes the entry, which makes hasApiKey false after the reload.
    fun setApiKey(key: String) { if (key.isBlank()) sp.remove("api_key") else sp.putString("api_key", Secrets.encrypt(key.trim())); reload() }
    fun setEnabled(v: Boolean) = edit { putBoolean("enabled", v) }
    fun setPolishEnabled(v: Boolean) = edit { putBoolean("polish", v) }
    fun setUseContext(v: Boolean) = edit { putBoolean("use_context", v) }
    fun setLiveMode(v: Boolean) = edit { putBoolean("live_mode", v) }
    fun setSilenceStop(sec: Int) = edit { putInt("silence_stop_sec", sec) }
    fun setKeywords(v: String) = edit { putString("keywords", v) }
    fun clearHistory() = edit { remove("history") }
    fun setHotkey(v: Hotkey) = edit { putString("hotkey", v.name) }
    fun setSounds(v: Boolean) = edit { putBoolean("sounds", v) }
    fun setMicrophone(name: String?) = if (name == null) edit { remove("microphone") } else edit { putString("microphone", name) }
    fun setSelectionCommands(v: Boolean) = edit { putBoolean("selection_commands", v) }

    /**
     * Prefs reload before Strings switches language.
     */
    // The setting is persisted before Strings switches language.
    fun setLanguage(v: String) { sp.putString("language", v); reload(); Strings.setLanguage(v) }

    /**
     * Not part of prefs, so no reload.
     * Read and written straight from the store without reload, so it never appears in prefs.
     */
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboarding_done", false)
        set(v) = sp.putBoolean("onboarding_done", v)
}
