package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.EngineSettings
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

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
            silenceStopSec = sp.getInt("silence_stop_sec", 5),
            keywords = sp.getString("keywords") ?: "",
            history = sp.getString("history")?.let { json ->
                JSONArray(json).let { a -> List(a.length()) { a.getString(it) } }
            } ?: emptyList(),
            hotkey = runCatching { Hotkey.valueOf(sp.getString("hotkey")!!) }
                .getOrDefault(Hotkey.CtrlWin),
            language = sp.getString("language") ?: "auto",
            sounds = sp.getBoolean("sounds", true),
            microphone = sp.getString("microphone"),
            selectionCommands = sp.getBoolean("selection_commands", true),
        )
    }

    /**
     * Every UI mutation passes through here so that the file write is always followed by a reload,
     * keeping prefs in step with disk.
     */
    private inline fun edit(block: (FileStore) -> Unit) {
        block(sp)
        reload()
    }

    // --- EngineSettings ---

    override val ownApiKey: String? get() = sp.getString("api_key")?.let { Secrets.decrypt(it) }
    override val apiKey: String? get() = ownApiKey
    override var cloudToken: String?
        get() = sp.getString("cloud_token")?.let { Secrets.decrypt(it) }
        set(v) {
            // Null clears the token; any other value is stored encrypted, never as plain text.
            if (v == null) sp.remove("cloud_token") else sp.putString("cloud_token", Secrets.encrypt(v))
        }

    override val installId: String
        get() = sp.getString("install_id") ?: UUID.randomUUID().toString().replace("-", "").also {
            sp.putString("install_id", it)
        }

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
        // Commas are the stored separator, so a comma inside a keyword would split it into two
        // entries on the next read; "a,b" is kept as "a b".
        val w = word.trim().replace(",", " ")
        if (w.isEmpty()) return
        val list = keywordList()
        // Duplicates are checked case-insensitively, so adding "Kotlin" when "kotlin" is stored
        // does nothing; the stored list is rewritten with ", " joins.
        if (list.none { it.equals(w, ignoreCase = true) }) setKeywords((list + w).joinToString(", "))
    }

    /**
     * Removal matches exactly, unlike the case-insensitive check in addKeyword, so "Kotlin" does
     * not remove "kotlin".
     */
    fun removeKeyword(word: String) = setKeywords(keywordList().filterNot { it == word }.joinToString(", "))

    override val declinedWords: Set<String>
        get() = (sp.getString("declined_words")?.let { json ->
            JSONArray(json).let { a -> List(a.length()) { a.getString(it) } }
        } ?: emptyList()).toSet()

    override fun declineWord(word: String) {
        // Declined words are a set, so declining a word twice stores it only once.
        sp.putString("declined_words", JSONArray(declinedWords + word).toString())
    }

    override fun addHistory(text: String) {
        // Newest entry goes first and the list is cut to MAX_HISTORY; with 20 stored, adding one
        // drops the oldest.
        val json = JSONArray((listOf(text) + _prefs.value.history).take(MAX_HISTORY)).toString()
        sp.putString("history", json)
        // Writes straight to the store and then reloads, the same pattern as edit, so prefs
        // reflects the new history.
        reload()
    }

    override fun onUnauthorized(key: String?) = Unit

    // --- Mutations the UI calls ---

    fun setApiKey(key: String) = edit {
        // A blank key removes the entry, which makes hasApiKey false after the reload.
        if (key.isBlank()) it.remove("api_key") else it.putString("api_key", Secrets.encrypt(key.trim()))
    }
    fun setEnabled(v: Boolean) = edit { it.putBoolean("enabled", v) }
    fun setPolishEnabled(v: Boolean) = edit { it.putBoolean("polish", v) }
    fun setUseContext(v: Boolean) = edit { it.putBoolean("use_context", v) }
    fun setLiveMode(v: Boolean) = edit { it.putBoolean("live_mode", v) }
    fun setSilenceStop(sec: Int) = edit { it.putInt("silence_stop_sec", sec) }
    fun setKeywords(v: String) = edit { it.putString("keywords", v) }
    fun clearHistory() = edit { it.remove("history") }
    fun setHotkey(v: Hotkey) = edit { it.putString("hotkey", v.name) }
    fun setSounds(v: Boolean) = edit { it.putBoolean("sounds", v) }
    fun setMicrophone(name: String?) = edit {
        if (name == null) it.remove("microphone") else it.putString("microphone", name)
    }
    fun setSelectionCommands(v: Boolean) = edit { it.putBoolean("selection_commands", v) }
    fun setLanguage(v: String) {
        // The setting is persisted before Strings switches language.
        edit { it.putString("language", v) }
        Strings.setLanguage(v)
    }

    /**
     * Read and written straight from the store without reload, so it never appears in prefs.
     */
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboarding_done", false)
        set(v) = sp.putBoolean("onboarding_done", v)
}
