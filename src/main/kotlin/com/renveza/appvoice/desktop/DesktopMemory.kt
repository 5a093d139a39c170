/*
 * Keeps the assistant's notes and tasks in one list, saved as JSON in the app data folder and
 * loaded once when the object is first used. Every change replaces the whole list in the state
 * flow and then rewrites the file, and the synchronized methods keep those read-modify-write steps
 * from interleaving. Vectors are filled in lazily: asking a question first embeds any items that
 * lack one, then searches by meaning. Opening a calendar event and watching for due tasks sit
 * beside the list and do not change it themselves.
 */
package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.Ai
import com.renveza.appvoice.engine.NoteSearch
import com.renveza.appvoice.engine.Reminder
import com.renveza.appvoice.engine.TaskSuggestion
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * What you've told the assistant: things to do and notes to remember,
 * kept in the app's own data folder.
 */
object DesktopMemory {

    enum class Kind { Note, Task }

    data class Item(
        val id: Long,
        val kind: Kind,
        val text: String,
        val due: LocalDateTime? = null,   // for tasks: when
        val done: Boolean = false,
        val rang: Boolean = false,        // the alarm has gone off
        val vec: FloatArray? = null,      // its meaning; null until the model has embedded it
        val created: Long = System.currentTimeMillis(),
    )

    /**
     * Saved to this name through a temporary file, so a half-written save never replaces it.
     */
    private val file = File(AppDirs.data, "memory.json")

    // Stored newest first.
    internal val _items = MutableStateFlow(load())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    // A reminder that came due, for whoever is listening to raise it.
    internal val _due = MutableSharedFlow<Item>(extraBufferCapacity = 8)
    val due: SharedFlow<Item> = _due.asSharedFlow()

    /**
     * Keeps two questions asked at once from embedding the same items twice.
     */
    private val embedding = Mutex()

    @Synchronized
    fun addNote(text: String) = add(Item(nextId(), Kind.Note, text.trim()))

    @Synchronized
    fun addReminder(r: Reminder): Boolean =
        add(Item(nextId(), Kind.Task, r.title, r.startTime))

    @Synchronized
    fun addTasks(tasks: List<TaskSuggestion>) {
        tasks.forEach {
            // A start that is missing or does not parse leaves the task without a due time rather
            // than dropping it.
            val due = it.start?.let { s -> runCatching { LocalDateTime.parse(s) }.getOrNull() }
            add(Item(nextId(), Kind.Task, it.title, due))
        }
    }

    @Synchronized
    fun setDone(id: Long, done: Boolean) = update(id) { it.copy(done = done) }

    @Synchronized
    fun delete(id: Long) {
        // An unknown id leaves the list as it was, but it is still saved.
        _items.value = _items.value.filterNot { it.id == id }
        save()
    }

    fun notes(): List<String> = _items.value.filter { it.kind == Kind.Note }.map { it.text }

    /** The few that mean most, to lay beside a question. */
    suspend fun forQuestion(question: String): List<String> {
        // The question's vector is null when embedding fails, and the picker still gets every
        // item's description with whatever vector it has.
        embedMissing()
        val q = runCatching { Ai.embed(listOf(question)).firstOrNull() }.getOrNull()
        return NoteSearch.pick(q, _items.value.map { describe(it) to it.vec })
    }

    /** Opens a Google Calendar event template for the appointment in the browser. */
    fun openCalendar(r: Reminder): Boolean = runCatching {
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
        // Local time becomes a UTC stamp, so 09:00 in a zone at UTC+2 is written as T070000Z.
        fun utc(t: LocalDateTime) =
            t.atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneId.of("UTC"))
                .format(stamp)
        fun q(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        val url = buildString {
            append("https://calendar.google.com/calendar/render?action=TEMPLATE")
            append("&text=").append(q(r.title))
            append("&dates=").append(utc(r.startTime)).append('/').append(utc(r.endTime))
            r.location?.let { append("&location=").append(q(it)) }
        }
        Desktop.getDesktop().browse(URI(url))
        true
    }.getOrDefault(false)

    /** Watches the clock for tasks coming due. */
    fun startRinging(scope: CoroutineScope): Job =
        scope.launch(block = DueTaskRinger())

    // Embeds items that have no vector yet, 32 at a time, while the model is ready.
    private suspend fun embedMissing(): Unit = embedding.withLock {
        // The loop stops when the model is not ready, when nothing is left without a vector, or
        // when a batch fails, and failed items are tried again on the next question.
        while (Ai.ready) {
            val todo = _items.value.filter { it.vec == null }.take(32)
            if (todo.isEmpty()) return
            val vecs = runCatching { Ai.embed(todo.map(::describe)) }.getOrNull() ?: return
            // Takes the same lock as the synchronized methods, so saved vectors cannot interleave
            // with an add or delete.
            synchronized(this@DesktopMemory) {
                todo.zip(vecs).forEach { (item, v) -> update(item.id) { it.copy(vec = v) } }
            }
        }
    }

    private fun describe(item: Item): String = when (item.kind) {
        Kind.Note -> item.text
        Kind.Task -> buildString {
            append(if (item.done) "[done] " else "[to do] ")
            append(item.text)
            // Taking 16 characters keeps the form yyyy-MM-ddTHH:mm and drops any seconds.
            item.due?.let { append(" (").append(it.toString().take(16)).append(')') }
        }
    }

    private fun add(item: Item): Boolean {
        if (item.text.isBlank()) return false
        _items.value = listOf(item) + _items.value
        save()
        return true
    }

    internal fun update(id: Long, change: (Item) -> Item) {
        _items.value = _items.value.map { if (it.id == id) change(it) else it }
        save()
    }

    private fun nextId(): Long =
        maxOf(System.currentTimeMillis(), (_items.value.maxOfOrNull { it.id } ?: 0L) + 1)

    private fun save() {
        val arr = JSONArray()
        _items.value.forEach { item ->
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("kind", item.kind.name)
                put("text", item.text)
                put("created", item.created)
                item.due?.let { put("due", it.toString()) }
                // False flags are left out, and load reads a missing flag as false.
                if (item.done) put("done", true)
                if (item.rang) put("rang", true)
                item.vec?.let { v -> put("vec", JSONArray().apply { v.forEach { put(it) } }) }
            })
        }
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(arr.toString(), Charsets.UTF_8)
            // On platforms where renaming over an existing file fails, the old file is deleted
            // first and the rename is tried again.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }.onFailure { DesktopEngine.log("memory save", it) }
    }

    private fun load(): List<Item> = runCatching {
        // This returns from load itself, so a first run starts with an empty list.
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText(Charsets.UTF_8))
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // An entry that cannot be read is skipped, and the rest still load. Only an unreadable
            // file as a whole gives an empty list.
            runCatching {
                Item(
                    id = o.getLong("id"),
                    kind = Kind.valueOf(o.getString("kind")),
                    text = o.getString("text"),
                    due = o.optString("due").takeIf(String::isNotEmpty)?.let(LocalDateTime::parse),
                    done = o.optBoolean("done"),
                    rang = o.optBoolean("rang"),
                    vec = o.optJSONArray("vec")?.let { v -> FloatArray(v.length()) { v.getDouble(it).toFloat() } },
                    created = o.optLong("created", o.getLong("id")),
                )
            }.getOrNull()
        }
    }.getOrElse { DesktopEngine.log("memory load", it); emptyList() }
}
