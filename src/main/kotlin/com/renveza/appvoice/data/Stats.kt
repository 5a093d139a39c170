/*
 * Keeps daily usage counters in one JSON object stored under "days", keyed by ISO date with fields
 * w, s, n and t. Call init first; until then record and refresh do nothing. record adds to today's
 * bucket, drops days older than 60, saves, then republishes the last seven days and runs the
 * callback.
 */
package com.renveza.appvoice.data

import com.renveza.appvoice.engine.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.time.LocalDate

/**
 * "Your week": usage counters — words dictated, speaking time, dictations,
 * translations.
 *
 * Daily buckets live in one JSON blob in the key-value store and the last
 * 60 days are kept.
 */
object Stats {
    private lateinit var sp: KeyValueStore
    private var onRecord: () -> Unit = {}
    private const val KEEP_DAYS = 60L

    private val _week = MutableStateFlow(WeekStats(emptyList()))
    val week: StateFlow<WeekStats> = _week.asStateFlow()

    fun init(store: KeyValueStore, onRecord: () -> Unit = {}) {
        sp = store
        this.onRecord = onRecord
        refresh()
    }

    /** Record one completed dictation. */
    fun record(text: String, speakingMs: Long, translated: Boolean) {
        if (!::sp.isInitialized) return
        // Counts non-blank whitespace-separated tokens, so " hi  there " gives 2.
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        val all = load()
        val key = LocalDate.now().toString()
        val d = all.optJSONObject(key) ?: JSONObject()
        d.put("w", d.optInt("w") + words)
        // Integer division truncates, so 1999 ms adds 1 second.
        d.put("s", d.optInt("s") + (speakingMs / 1000).toInt())
        d.put("n", d.optInt("n") + 1)
        if (translated) d.put("t", d.optInt("t") + 1)
        all.put(key, d)
        // Prune old days.
        val cutoff = LocalDate.now().minusDays(KEEP_DAYS)
        // Keys are copied to a list first so entries can be removed while looping.
        for (k in all.keys().asSequence().toList()) {
            val date = runCatching { LocalDate.parse(k) }.getOrNull() ?: continue
            if (date.isBefore(cutoff)) all.remove(k)
        }
        sp.putString("days", all.toString())
        refresh()
        // A throwing callback is ignored; the record is already saved.
        runCatching { onRecord() }
    }

    fun refresh() {
        if (!::sp.isInitialized) return
        val all = load()
        val today = LocalDate.now()
        // Oldest first: index 0 is six days ago and the last entry is today, with zeros for days
        // that have no data.
        _week.value = WeekStats((6 downTo 0).map { back ->
            val date = today.minusDays(back.toLong())
            val d = all.optJSONObject(date.toString())
            DayStats(
                date = date,
                words = d?.optInt("w") ?: 0,
                speakingSec = d?.optInt("s") ?: 0,
                dictations = d?.optInt("n") ?: 0,
                translations = d?.optInt("t") ?: 0,
            )
        })
    }

    /**
     * Missing or malformed stored JSON yields an empty object, which the next record overwrites.
     */
    private fun load(): JSONObject =
        runCatching { JSONObject(sp.getString("days") ?: "{}") }.getOrElse { JSONObject() }
}
