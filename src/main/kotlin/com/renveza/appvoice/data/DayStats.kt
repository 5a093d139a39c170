package com.renveza.appvoice.data

import java.time.LocalDate

/** One calendar day of usage. */
data class DayStats(
    val date: LocalDate,
    val words: Int = 0,
    val speakingSec: Int = 0,
    val dictations: Int = 0,
    val translations: Int = 0,
)
