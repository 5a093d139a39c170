/*
 * Drives the Island composable in a Compose UI test, backed by a real controller from the Rig and
 * a fake service that answers the transcription and responses calls. Tests click buttons by their
 * translated labels and then wait on the controller's state or on what reached the host, settings
 * or platform. Some states are written straight into c._state to check how they render without
 * going through the controller. hovered and typing are Compose state, so changing them recomposes
 * the island, and the pill rectangle it reports gives its size.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.renveza.appvoice.desktop.DesktopSettings
import com.renveza.appvoice.desktop.TestHome
import com.renveza.appvoice.desktop.tr
import com.renveza.appvoice.engine.AskHint
import com.renveza.appvoice.engine.Card
import com.renveza.appvoice.engine.DictationState
import com.renveza.appvoice.engine.Engine
import com.renveza.appvoice.engine.Rig
import com.renveza.appvoice.engine.heard
import com.renveza.appvoice.engine.written
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters

/**
 * The island against the real [com.renveza.appvoice.engine.DictationController] (the engine
 * tests' [Rig]): what each state shows, and which controller call each of its buttons makes.
 * Run by name, so the first test's recording is the first ever and shows the one-off hint.
 */
@OptIn(ExperimentalTestApi::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class IslandTest {
    /**
     * Each test instance gets a new scope; close() cancels it and closes the fake service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val r = run {
        TestHome.use()
        // Engine.clock is global; setting a real millisecond clock here keeps these timings
        // independent of whatever another test class left in it.
        Engine.clock = { System.nanoTime() / 1_000_000 }
        Rig(scope)
    }
    private val c = r.controller
    /**
     * Compose state, so an assignment from the test recomposes Island with the new value.
     */
    private var hovered by mutableStateOf(true)
    private var typing by mutableStateOf(false)
    /**
     * Island's callback fills this with the pill's bounds; read it only after the UI is idle.
     */
    private var pill = Rect.Zero

    @AfterTest fun close() { scope.cancel(); r.service.close() }

    private fun ComposeUiTest.island() = setContent { Island(c, hovered, typing) { pill = it } }
    /**
     * Waits until the label is on screen before clicking, so a button that appears only after a
     * state change is not missed.
     */
    private fun ComposeUiTest.click(key: String) { shows(tr(key)); onNodeWithText(tr(key)).performClick() }
    private fun ComposeUiTest.shows(text: String) = waitUntil(timeoutMillis = 5000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun ComposeUiTest.awaitState(test: (DictationState) -> Boolean) = waitUntil(timeoutMillis = 5000) { test(c.state.value) }
    /**
     * Sets the controller's state flow directly, so a state can be rendered without the steps that
     * lead to it; waitForIdle lets the island recompose first.
     */
    private fun ComposeUiTest.show(s: DictationState) { c._state.value = s; waitForIdle() }

    @Test fun idleOffersTheStartsAndRecordingItsToggles() = runComposeUiTest {
        // With hover off, the idle island shows no dictate button, and typing shrinks the pill to
        // a width above zero but below its resting width.
        hovered = false
        island()
        onNodeWithText(tr("island_dictate")).assertDoesNotExist()
        val rest = pill
        typing = true
        waitForIdle()
        assertTrue(pill.width in 1f..<rest.width, "small while typing")
        typing = false
        hovered = true
        click("island_dictate")
        awaitState { it is DictationState.Recording }
        // A plain dictate start leaves assistant, write and English all off.
        assertFalse(c.assistant || c.write.value || c.english.value)
        shows(tr("island_hint_recording"))
        click("island_english")
        click("island_write")
        assertTrue(c.english.value && c.write.value)
        // Cancel returns to Idle at once, so the check does not wait.
        click("island_cancel")
        assertEquals(DictationState.Idle, c.state.value)

        click("island_assistant")
        awaitState { it is DictationState.Recording }
        assertTrue(c.assistant)
        // The recording hint shows only on the first recording ever; this depends on
        // NAME_ASCENDING running this test first.
        onNodeWithText(tr("island_hint_recording")).assertDoesNotExist() // once only
        click("island_cancel")
        // From Idle, the English button starts a recording with English on.
        click("island_english")
        awaitState { it is DictationState.Recording }
        assertTrue(c.english.value)
        click("island_cancel")
        // Fix with nothing written ends in a state that shows the text "NothingToFix".
        click("island_fix")
        shows("NothingToFix")
    }

    @Test fun writtenTextIsRefinedEditedByVoiceAndUndone() = runComposeUiTest {
        r.host.editable = true
        r.service.on("POST /v1/audio/transcriptions", heard("thank Dana for the gift"))
        // The two responses are answered in order: the first written text, then the shorter
        // refine.
        r.service.on("POST /v1/responses", written("Dear Dana, thank you so much!"), written("Thanks, Dana!"))
        island()
        click("island_write")
        awaitState { it is DictationState.Recording }
        // Gives the take time to record before it is stopped.
        Thread.sleep(600)
        click("island_stop")
        awaitState { it == DictationState.Written }
        click("island_refine_shorter")
        // The refine replaces the field with the second response and stays in Written.
        waitUntil(timeoutMillis = 5000) { r.host.field == "Thanks, Dana!" && c.state.value == DictationState.Written }
        // Undo empties the field and returns to Idle.
        click("island_undo")
        assertEquals("", r.host.field)
        assertEquals(DictationState.Idle, c.state.value)

        // UndoOffer is forced here; editing by voice from it starts an assistant recording.
        show(DictationState.UndoOffer)
        click("island_edit_voice")
        awaitState { it is DictationState.Recording }
        assertTrue(c.assistant)
    }

    @Test fun offersShowTheirContentAndAnswerThroughTheController() = runComposeUiTest {
        island()
        // A Processing state with the Question hint shows the question label.
        show(DictationState.Processing(true, ask = AskHint.Question))
        shows(tr("ask_question"))

        show(DictationState.Learn("Yonatan"))
        shows("Yonatan")
        click("island_learn_add")
        // The learned name is stored as a keyword paired with true.
        assertEquals(listOf("Yonatan" to true), r.settings.keywords)
        shows(tr("learn_added"))

        show(DictationState.Offer(Card(Card.Kind.Note, text = "the key is under the pot", spoken = "remember that the key…")))
        shows("the key is under the pot")
        shows(tr("island_card_asmessage"))
        // Keeping saves the note through the platform, and the keep button then disappears.
        click("island_card_keep")
        assertEquals(listOf("the key is under the pot"), r.platform.notes)
        onNodeWithText(tr("island_card_keep")).assertDoesNotExist() // the kept note only informs
        // An Answer card is identified by the island_answer content description, and closing it
        // returns to Idle.
        show(DictationState.Offer(Card(Card.Kind.Answer, text = "Under the blue pot.")))
        onNodeWithContentDescription(tr("island_answer")).assertExists()
        click("island_card_close")
        assertEquals(DictationState.Idle, c.state.value)

        // A retryable error offers retry; the later error without retryable shows none.
        show(DictationState.Error("No connection", retryable = true))
        shows("No connection")
        shows(tr("island_retry"))
        click("island_dismiss")
        assertEquals(DictationState.Idle, c.state.value)
        show(DictationState.Error("Nothing to fix"))
        onNodeWithText(tr("island_retry")).assertDoesNotExist()
    }

    @Test fun pausedHidesThePill() = runComposeUiTest {
        // Pausing is done through the shared settings and undone in finally. The pill is preset to
        // a non-zero rect, so reading Rect.Zero afterwards shows the island reported an empty
        // pill.
        DesktopSettings.setEnabled(false)
        pill = Rect(0f, 0f, 1f, 1f)
        try {
            island()
            waitForIdle()
            assertEquals(Rect.Zero, pill)
            onNodeWithText(tr("island_dictate")).assertDoesNotExist()
        } finally {
            DesktopSettings.setEnabled(true)
        }
    }
}
