package com.renveza.appvoice.desktop.ui

import com.renveza.appvoice.desktop.Strings
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** A reminder's due time, short and in the app's language: the time alone today, else date and time. */
fun whenText(due: LocalDateTime): String {
    // Compared with today's date from the system clock; a due time on any other day, past or
    // future, shows date and time.
    val format = if (due.toLocalDate() == LocalDate.now()) DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
    // Hebrew when the app's language is Hebrew, otherwise English, whatever the system locale is.
    return due.format(format.withLocale(if (Strings.hebrew) Locale.forLanguageTag("he") else Locale.ENGLISH))
}
