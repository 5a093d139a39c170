package com.renveza.appvoice.data

/**
 * Aggregated dashboard numbers for a rolling week. Derive only — the source of truth is
 * [days]; everything here is a function of it so they can never get out of sync.
 *
 * [minutesSaved] estimates the time dictation saved: typing the delivered words at
 * [TYPING_WPM] compared with the seconds actually spent speaking them.
 */
data class WeekStats(val days: List<DayStats>) {

    /**
     * Each total is recomputed from days on every read, so an empty list gives 0 for all of them.
     */
    val words: Int get() = days.sumOf { it.words }
    val dictations: Int get() = days.sumOf { it.dictations }
    val translations: Int get() = days.sumOf { it.translations }
    val speakingSec: Int get() = days.sumOf { it.speakingSec }

    /** The day with the most words — null if nothing was dictated all week. */
    val bestDay: DayStats? get() = days.maxByOrNull { it.words }?.takeIf { it.words > 0 }

    /** True when the history has no activity at all (fresh install). */
    val isEmpty: Boolean get() = dictations == 0

    /**
     * Minutes saved = time it'd take to type [words] at [TYPING_WPM] minus the seconds spent
     * speaking them. Never negative (a day of only one-word commands speaks more than it types).
     */
    val minutesSaved: Int
        get() {
            // Floating-point division, so fractions are kept: 90 words at 36.0 WPM gives 2.5
            // typing minutes.
            val typingMin = words / TYPING_WPM
            val speakingMin = speakingSec / 60.0
            // Rounds toward zero after the clamp: 2.5 typing minutes minus 1.0 speaking minutes
            // yields 1.
            return (typingMin - speakingMin).coerceAtLeast(0.0).toInt()
        }

    private companion object {
        /** A comfortable average typing speed, used for the time-saved calculation. */
        const val TYPING_WPM = 36.0
    }
}
