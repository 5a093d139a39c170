/*
 * Checks that FileStore values written under one name are read back by a second instance opened
 * with the same name, and that an absent or removed key gives the caller's default or null.
 */
package com.renveza.appvoice.desktop

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.BeforeClass
import org.junit.Test

class FileStoreTest {
    companion object {
        @BeforeClass @JvmStatic fun home() = TestHome.use()
    }

    /**
     * The Hebrew text with " = " in it checks that non-ASCII characters and an equals sign survive
     * the round trip.
     */
    @Test fun valuesSurviveAReopenAsUtf8AndMissingOnesTakeDefaults() {
        FileStore("store-test").apply {
            putString("name", "שלום = hi")
            putInt("count", 7)
            putBoolean("on", true)
            putString("flag", "yes")
            putString("gone", "x")
            remove("gone")
        }
        val again = FileStore("store-test")
        assertEquals("שלום = hi", again.getString("name"))
        assertEquals(7, again.getInt("count", 0))
        assertEquals(true, again.getBoolean("on", false))
        // "flag" was stored as the string "yes", and getBoolean still reads it as false.
        assertEquals(false, again.getBoolean("flag", false))
        assertNull(again.getString("gone"))
        assertEquals(3, again.getInt("missing", 3))
    }
}
