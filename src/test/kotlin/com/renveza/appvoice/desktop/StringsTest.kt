/*
 * Checks the string tables: a chosen language or the system locale picks the table, placeholders
 * are filled, a missing key falls back to itself, and the en and he tables have the same keys. The
 * default locale and the chosen language are both global, so restore() puts them back after each
 * test.
 */
package com.renveza.appvoice.desktop

import java.io.InputStreamReader
import java.util.Locale
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Test

class StringsTest {
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private val system = Locale.getDefault()

    @After fun restore() {
        Locale.setDefault(system)
        Strings.setLanguage("en")
    }

    @Test fun languageIsChosenOrFollowsTheSystem() {
        Strings.setLanguage("he")
        assertEquals("יציאה", tr("desk_tray_quit"))
        assertTrue(Strings.hebrew)
        Strings.setLanguage("en")
        assertEquals("Quit", tr("desk_tray_quit"))
        // "iw" is Java's legacy tag for Hebrew; with "auto", the language follows this default.
        Locale.setDefault(Locale.forLanguageTag("iw"))
        Strings.setLanguage("auto")
        assertTrue(Strings.hebrew)
        Locale.setDefault(Locale.FRANCE)
        Strings.setLanguage("auto")
        assertFalse(Strings.hebrew)
    }

    @Test fun placeholdersAreFilledAndAMissingKeyShowsItself() {
        Strings.setLanguage("en")
        assertEquals("Install update (1.2.3)", tr("desk_update_tray", "1.2.3"))
        assertEquals("The request failed (error 502).", Strings.get("api_err_code", 502))
        // A key missing from the table comes back unchanged.
        assertEquals("no_such_key", tr("no_such_key"))
    }

    @Test fun bothTablesHaveTheSameKeys() {
        fun keys(lang: String) = Properties().apply {
            // The file is read explicitly as UTF-8, because Properties.load from a raw stream
            // would read it as ISO-8859-1.
            InputStreamReader(StringsTest::class.java.getResourceAsStream("/strings/$lang.properties")!!, Charsets.UTF_8).use { load(it) }
        }.stringPropertyNames()
        assertEquals(keys("en"), keys("he"))
    }
}
