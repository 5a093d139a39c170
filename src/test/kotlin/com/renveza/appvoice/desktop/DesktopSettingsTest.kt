/*
 * Exercises DesktopSettings against the temporary home: keyword dedupe and cleanup, declined
 * words, a cap of 20 on history, the per-app English flag and when the polish offer comes up. The
 * settings are one shared object, so the keyword and history tests clear what they read before
 * they start.
 */
package com.renveza.appvoice.desktop

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class DesktopSettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun home() = TestHome.use()
    }

    /**
     * "kotlin" after "Kotlin" is dropped, keeping the first spelling, and " a,b " is trimmed with
     * its comma turned into a space, giving "a b". Removing "KOTLIN" leaves two keywords, so
     * removal only matches the exact case.
     */
    @Test fun keywordsDedupeIgnoringCaseKeepCommasOutAndDeclinedWordsStay() {
        DesktopSettings.setKeywords("")
        DesktopSettings.addKeyword("Kotlin")
        DesktopSettings.addKeyword("kotlin")
        DesktopSettings.addKeyword(" a,b ")
        assertEquals(listOf("Kotlin", "a b"), DesktopSettings.keywordList())
        DesktopSettings.removeKeyword("KOTLIN")
        assertEquals(2, DesktopSettings.keywordList().size)
        DesktopSettings.removeKeyword("Kotlin")
        assertEquals(listOf("a b"), DesktopSettings.keywordList())

        // Declining the same word twice still leaves it in the declined set.
        DesktopSettings.declineWord("gonna")
        DesktopSettings.declineWord("gonna")
        assertTrue("gonna" in DesktopSettings.declinedWords)
    }

    /**
     * 21 entries, newest first: h21 heads the list, h1 is dropped, and h2 ends it.
     */
    @Test fun historyKeepsTheNewestTwenty() {
        DesktopSettings.clearHistory()
        (1..21).forEach { DesktopSettings.addHistory("h$it") }
        val h = DesktopSettings.prefs.value.history
        assertEquals(20, h.size)
        assertEquals("h21", h.first())
        assertEquals("h2", h.last())
    }

    @Test fun englishIsRememberedPerApp() {
        DesktopSettings.setEnglishIn("winword", true)
        assertTrue(DesktopSettings.englishIn("winword"))
        assertFalse(DesktopSettings.englishIn("slack"))
        DesktopSettings.setEnglishIn("winword", false)
        assertFalse(DesktopSettings.englishIn("winword"))
    }

    /**
     * Of 40 calls in a row, polishOfferDue is true only on the 3rd and the 33rd.
     */
    @Test fun polishOfferComesAtTheThirdAndThirtyThirdCallOnly() {
        val due = (1..40).filter { DesktopSettings.polishOfferDue() }
        assertEquals(listOf(3, 33), due)
    }
}
