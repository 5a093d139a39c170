package com.renveza.appvoice.data

import com.renveza.appvoice.engine.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * "My style" — writing profile: text samples, a free note, an optional
 * profile text, and counters of refine actions used to hint at a preferred
 * tone.
 */
object Style {
    private lateinit var sp: KeyValueStore

    data class State(
        val samples: List<String> = emptyList(),
        val note: String = "",
        /** Profile text; null when not set. */
        val profile: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun init(store: KeyValueStore) {
        sp = store
        val samples = sp.getString("samples")
            ?.let { j -> JSONArray(j).let { a -> List(a.length()) { a.getString(it) } } }
            ?: emptyList()
        val note = sp.getString("note") ?: ""
        val profile = sp.getString("profile")
        _state.value = State(samples, note, profile)
    }

    private fun save(next: State) {
        _state.value = next
        sp.putString("samples", JSONArray(next.samples).toString())
        sp.putString("note", next.note)
        // A null profile deletes the key so init reads null back instead of a stored string.
        if (next.profile == null) sp.remove("profile")
        else sp.putString("profile", next.profile)
    }

    fun addSample(text: String) {
        val t = text.trim()
        // Duplicates are ignored, so re-adding an existing sample doesn't move it to the newest
        // slot.
        if (t.isEmpty() || t in _state.value.samples) return
        // Keep only the most recent MAX_SAMPLES.
        save(_state.value.copy(samples = (_state.value.samples + t).takeLast(MAX_SAMPLES)))
    }

    fun removeSample(text: String) {
        // Removes only the first equal entry; addSample keeps entries unique, so that is all of
        // them.
        save(_state.value.copy(samples = _state.value.samples - text))
    }

    fun setNote(note: String) = save(_state.value.copy(note = note))

    fun setProfile(profile: String) = save(_state.value.copy(profile = profile))

    /** Clear everything — samples, note, and refine counters. */
    fun clear() {
        save(State())
        // Refine counters live outside State, so save alone would leave them.
        REFINES.forEach { sp.remove("r_" + it) }
    }

    fun countRefine(action: String) {
        if (action in REFINES) sp.putInt("r_" + action,
            sp.getInt("r_" + action, 0) + 1)
    }

    /**
     * A style hint: the profile (when present) plus a strongly preferred
     * tone, one per line. Null when there's nothing to add.
     */
    fun hint(): String? {
        val lines = mutableListOf<String>()
        _state.value.profile?.let(lines::add)
        val counts = REFINES.associateWith { sp.getInt("r_" + it, 0) }
        val total = counts.values.sum()
        // On a tie, maxBy keeps the first in REFINES order, but a tie never passes the
        // strict-majority check.
        val (top, n) = counts.maxBy { it.value }
        // A tone is hinted only after at least 3 refines and a strict majority; with 4 total one
        // action needs 3.
        if (total >= 3 && n > total / 2) {
            when (top) {
                "formal" -> lines.add("Prefers a more formal tone.")
                "warm" -> lines.add("Prefers a warmer, friendlier tone.")
                "shorter" -> lines.add("Prefers shorter messages than usual.")
            }
        }
        // Null rather than empty when there is no profile and no dominant tone.
        return lines.joinToString("\n").takeIf { it.isNotBlank() }
    }

    const val MAX_SAMPLES = 10
    private val REFINES = listOf("shorter", "formal", "warm")
}
