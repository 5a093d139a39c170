package com.renveza.appvoice.engine

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Reminder/calendar intent: a keyword pre-filter, not a classifier.
 */
object Reminders {
    /** True when the utterance opens with a reminder or calendar cue. */
    fun isRequest(spoken: String): Boolean {
        // Leading quote marks are stripped so a quoted utterance still matches the anchored cue
        // pattern.
        val text = spoken.trim().trimStart('"', '\'', '״', '“').lowercase()
        return START.containsMatchIn(text)
    }

    /**
     * Formats [at] as "yyyy-MM-dd'T'HH:mm" followed by the English weekday name.
     */
    fun now(at: LocalDateTime = LocalDateTime.now()): String =
        "${at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))}, ${at.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"

    // Every cue is required to be the opening of the request.
    private val START = Regex(
        """^(?:(?:בבקשה|יאללה|please|hey yvoice)[, ]+)?(?:תזכיר(?:י|ו)? לי|תזכור(?:י)? לי|הזכר לי|תעשה לי תזכורת|תעשי לי תזכורת|תרשום לי תזכורת|תקבע(?:י)? (?:לי )?(?:פגישה|תור|אירוע)|קבע (?:לי )?(?:פגישה|תור)|תוסיף(?:י)? ליומן|תכניס(?:י)? ליומן|remind me|set a reminder|schedule (?:a )?(?:meeting|call|appointment)|add (?:it )?to (?:my )?calendar)(?:[\s,.:]|$)""",
    )
}
