package com.renveza.appvoice.desktop

import java.io.InputStreamReader
import java.util.Locale
import java.util.Properties

/**
 * The app's texts in English and Hebrew, from the UTF-8 tables /strings/en.properties and
 * /strings/he.properties. "{0}", "{1}", … in a text are filled from the args in order. A key
 * missing from the table reads as the key itself.
 */
object Strings {
    /**
     * English until setLanguage runs; a missing resource leaves the table empty, so every key
     * reads as itself.
     */
    @Volatile private var table: Properties = load("en")

    /** True while the texts are Hebrew (the UI then runs right to left). */
    @Volatile var hebrew: Boolean = false
        private set

    /** "he", "en", or "auto" = the system language (Hebrew when it is "he"/"iw", else English). */
    fun setLanguage(lang: String) {
        val code = if (lang == "auto") Locale.getDefault().language else lang
        hebrew = code == "he" || code == "iw"
        table = load(if (hebrew) "he" else "en")
    }

    /**
     * Placeholders are replaced by index, e.g. "{0} of {1}" with (3, 5) gives "3 of 5"; a null arg
     * becomes "null".
     */
    fun get(key: String, vararg args: Any?): String =
        args.foldIndexed(table.getProperty(key) ?: key) { i, text, a -> text.replace("{$i}", a.toString()) }

    private fun load(lang: String) = Properties().apply {
        Strings::class.java.getResourceAsStream("/strings/$lang.properties")
            ?.use { load(InputStreamReader(it, Charsets.UTF_8)) }
    }
}

/** The text for [key] in the current language, with [args] filling its placeholders. */
fun tr(key: String, vararg args: Any?): String = Strings.get(key, *args)
