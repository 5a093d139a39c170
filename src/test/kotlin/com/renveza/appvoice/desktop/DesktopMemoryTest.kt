/*
 * Tests the desktop memory store against a temporary home seeded before its first load: a bad
 * entry is skipped on load, notes are trimmed and blank ones refused, task due times are parsed or
 * left empty, and a past-due reminder comes out on `due` and is marked rung. Every test shares the
 * one DesktopMemory object and its memory.json, so items added in one test stay visible in the
 * next, and assertions find items by text rather than by count or position.
 */
package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.Reminder
import com.renveza.appvoice.engine.TaskSuggestion
import java.io.File
import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.BeforeClass
import org.junit.Test

class DesktopMemoryTest {
    companion object {
        /** A kept note and a broken entry, on disk before DesktopMemory first loads. */
        @BeforeClass @JvmStatic fun seed() {
            // TestHome.use has to run first so AppDirs.data resolves inside the temporary home
            // before the file is written there.
            TestHome.use()
            File(AppDirs.data, "memory.json").writeText(
                """[{"id":1,"kind":"Note","text":"kept note"},{"id":2,"kind":"Bogus","text":"broken"}]""",
            )
        }
    }

    /**
     * The entry whose kind is "Bogus" is dropped, but the valid note beside it still loads.
     */
    @Test fun loadSkipsABadEntryAndKeepsTheRest() {
        assertTrue(DesktopMemory.items.value.any { it.text == "kept note" })
        assertFalse(DesktopMemory.items.value.any { it.text == "broken" })
    }

    /**
     * " buy milk " is kept as "buy milk", goes to the head of items, and is written through to
     * memory.json.
     */
    @Test fun addRefusesBlankTextAndSavesNewestFirst() {
        assertFalse(DesktopMemory.addNote("   "))
        assertTrue(DesktopMemory.addNote(" buy milk "))
        assertEquals("buy milk", DesktopMemory.items.value.first().text)
        assertTrue("buy milk" in File(AppDirs.data, "memory.json").readText())
        assertTrue("buy milk" in DesktopMemory.notes())
    }

    /**
     * An ISO local date-time such as 2030-01-02T10:00 becomes the due time; a word like "tomorrow"
     * leaves due null and the task is still added.
     */
    @Test fun tasksKeepTheirDueTimeOrNoneWhenItCannotBeRead() {
        DesktopMemory.addTasks(listOf(TaskSuggestion("call mom", "2030-01-02T10:00"), TaskSuggestion("plan trip", "tomorrow")))
        val items = DesktopMemory.items.value
        assertEquals(LocalDateTime.of(2030, 1, 2, 10, 0), items.first { it.text == "call mom" }.due)
        assertNull(items.first { it.text == "plan trip" }.due)
    }

    /**
     * A reminder set for 2000-01-01 is already past, so it is due at once. The collector starts
     * UNDISPATCHED so it is already collecting `due` when startRinging begins; the 5-second
     * timeout keeps a lost ring from hanging the run, and ringing is cancelled before `rang` is
     * checked.
     */
    @Test fun aDueReminderRingsAndIsMarkedRung() = runBlocking {
        DesktopMemory.addReminder(Reminder(Reminder.Kind.Reminder, "stretch", "2000-01-01T09:00"))
        val rung = async(start = CoroutineStart.UNDISPATCHED) { DesktopMemory.due.first { it.text == "stretch" } }
        val ringing = DesktopMemory.startRinging(this)
        withTimeout(5_000) { rung.await() }
        ringing.cancel()
        assertTrue(DesktopMemory.items.value.first { it.text == "stretch" }.rang)
    }
}
