/*
 * Drives the desktop main window through the Compose UI test harness and checks that clicks and
 * typed text reach DesktopSettings and DesktopMemory. window() composes MainWindowContent around
 * the class's page state, so navigation writes that field and a test can read it back.
 * TestHome.use() and DesktopEngine.install() run in init, before any window is composed.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.renveza.appvoice.desktop.DesktopEngine
import com.renveza.appvoice.desktop.DesktopMemory
import com.renveza.appvoice.desktop.DesktopSettings
import com.renveza.appvoice.desktop.Hotkey
import com.renveza.appvoice.desktop.TestHome
import com.renveza.appvoice.desktop.tr
import com.renveza.appvoice.engine.TaskSuggestion
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The main window's pages: navigation, and each control reaching the setter or function it
 * shows, with the settings and memory kept in a temp dir.
 */
@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    /**
     * Held outside the composition so a test can start on Settings and later read which page
     * navigation chose.
     */
    private var page by mutableStateOf(Page.Settings)

    init {
        TestHome.use()
        DesktopEngine.install()
    }

    private fun ComposeUiTest.window() =
        setContent { MainWindowContent(page, { page = it }, titleBar = {}, resizeEdges = {}, floating = true) }

    /**
     * Scrolls the node into view first so controls low on a long page can be clicked.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    @Test fun settingsControlsReachTheirSetters() = runComposeUiTest {
        window()
        val before = DesktopSettings.prefs.value
        // Each of the five toggles is clicked once, so each pref should end as the negation of its
        // starting value, whatever that was.
        listOf("set_polish", "set_selection_commands", "set_sounds", "set_use_context", "set_live_mode").forEach { click(tr(it)) }
        val after = DesktopSettings.prefs.value
        assertEquals(
            listOf(!before.polishEnabled, !before.selectionCommands, !before.sounds, !before.useContext, !before.liveMode),
            listOf(after.polishEnabled, after.selectionCommands, after.sounds, after.useContext, after.liveMode),
        )
        click(tr("set_seconds", 10))
        click(Hotkey.F9.label)
        assertEquals(10, DesktopSettings.prefs.value.silenceStopSec)
        assertEquals(Hotkey.F9, DesktopSettings.prefs.value.hotkey)

        onNodeWithText(tr("set_keyword_new")).performScrollTo().performTextInput("Renveza")
        onAllNodesWithText(tr("set_add"))[0].performClick()
        assertTrue("Renveza" in DesktopSettings.keywordList())
        // The new keyword shows as a chip of the word, two spaces and ✕; clicking that chip
        // removes the word.
        click("Renveza  ✕")
        assertFalse("Renveza" in DesktopSettings.keywordList())
    }

    @Test fun pagesShowTheirDataAndActOnIt() = runComposeUiTest {
        // Seeds what the pages below should show: a tried feature on Home, a history line, and a
        // note and a task on Memory.
        DesktopSettings.markTried("fix")
        DesktopSettings.addHistory("see you at eight")
        DesktopMemory.addNote("the gate code is 4321")
        DesktopMemory.addTasks(listOf(TaskSuggestion("Call the bank", "2030-01-02T09:00")))
        window()
        onNodeWithText(tr("nav_home")).performClick()
        onNodeWithText("✓ " + tr("home_tried")).assertExists()

        onNodeWithText(tr("nav_history")).performClick()
        onNodeWithText("see you at eight").assertExists()
        click(tr("set_clear"))
        assertEquals(emptyList(), DesktopSettings.prefs.value.history)

        onNodeWithText(tr("nav_memory")).performClick()
        onNodeWithText("the gate code is 4321").assertExists()
        click("Call the bank")
        // Clicking a task's text marks it done and leaves the window on Memory, as the last
        // assertion checks.
        val task = DesktopMemory.items.value.first { it.text == "Call the bank" }
        assertTrue(task.done)
        assertEquals(Page.Memory, page)
    }
}
