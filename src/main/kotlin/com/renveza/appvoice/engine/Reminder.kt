package com.renveza.appvoice.engine

import java.time.LocalDateTime
import org.json.JSONObject

/**
 * A structured reminder or event read from the model's JSON output.
 */
data class Reminder(
    val kind: Kind,
    val title: String,
    /** Local datetime, "yyyy-MM-dd'T'HH:mm". */
    val start: String,
    /** Only ever set for [Kind.Event], and only when strictly after [start]. */
    val end: String? = null,
    /** Only ever set for [Kind.Event]. */
    val location: String? = null,
    /** False when no clock time was given; defaults to true. */
    val timeGiven: Boolean = true,
) {
    enum class Kind { Reminder, Event }

    /**
     * Parses on every read; fromJson only checks the shape, so an impossible date like month 13
     * throws here.
     */
    val startTime: LocalDateTime get() = LocalDateTime.parse(start)
    /** Falls back to one hour after [startTime] when there's no [end]. */
    val endTime: LocalDateTime get() = end?.let { LocalDateTime.parse(it) } ?: startTime.plusHours(1)

    companion object {
        /**
         * Returns null when the kind is unknown, the title is blank or the
         * start isn't a valid stamp.
         */
        fun fromJson(o: JSONObject): Reminder? {
            val kind = when (o.optString("kind")) {
                "event" -> Kind.Event
                "reminder" -> Kind.Reminder
                else -> return null
            }
            val title = o.optString("title").trim().takeIf { it.isNotEmpty() } ?: return null
            // Stamps are cut to their first 16 characters, so trailing seconds or an offset are
            // dropped before the pattern check.
            val startRaw = o.optString("start").take(16)
            val start = startRaw.takeIf { STAMP.matches(it) } ?: return null
            val endRaw = o.optString("end").take(16)
            // An end is kept only for events, when well-formed and strictly
            // after start; otherwise it's dropped.
            val end = if (kind == Kind.Event && STAMP.matches(endRaw) && endRaw > start) endRaw else null
            val locationRaw = o.optString("location").trim()
            // A literal "null" string is treated as absent, the same as an empty location.
            val location = if (kind == Kind.Event && locationRaw.isNotEmpty() && locationRaw != "null") locationRaw else null
            return Reminder(kind, title, start, end, location, o.optBoolean("timeGiven", true))
        }

        // Only the shape is checked, not that the digits form a real date or time.
        private val STAMP = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}""")
    }
}
