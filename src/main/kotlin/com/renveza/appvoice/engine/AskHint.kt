package com.renveza.appvoice.engine

import java.util.Locale

/**
 * What the assistant does with an utterance — "thinking…" until the result
 * arrives.
 */
enum class AskHint(val key: String) {
    Thinking("ask_thinking"),
    Write("island_writing"),
    Reminder("ask_reminder"),
    Event("ask_event"),
    Question("ask_question"),
    ;

    companion object {
        private val LEAD = Regex("^(?:(?:בבקשה|יאללה|please|hey yvoice|yvoice)[, ]+)+")
        /**
         * A keyword matches only when followed by whitespace, comma, period, colon or the end, so
         * "scheduled" does not match.
         */
        private const val END = "(?:[\\s,.:]|$)"
        private val EVENT = Regex("^(?:תקבע(?:י)? (?:לי )?(?:פגישה|תור|אירוע)|קבע (?:לי )?(?:פגישה|תור)|schedule)$END")

        /**
         * Event and reminder requests are labeled by what they trigger, then
         * questions. Anything else is a reply while a field is open, or a
         * request with nothing decided yet.
         */
        fun of(spoken: String, fieldOpen: Boolean): AskHint {
            // Leading quote marks and any run of lead-in words such as "please" or "hey yvoice"
            // are stripped before matching.
            val c = spoken.trim().trimStart('"', '\'', '״', '“')
                .lowercase().replace(LEAD, "")
            // Checks run in order and the first match wins.
            return when {
                EVENT.containsMatchIn(c) -> Event
                Reminders.isRequest(c) -> Reminder
                Notes.looksLikeQuestion(c) -> Question
                fieldOpen -> Write
                else -> Thinking
            }
        }
    }
}
