package com.renveza.appvoice.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.renveza.appvoice.desktop.ui.Island
import com.renveza.appvoice.desktop.ui.MainWindowContent
import com.renveza.appvoice.desktop.ui.Page
import com.renveza.appvoice.desktop.ui.ResizeEdges
import com.renveza.appvoice.desktop.ui.TitleBar
import com.renveza.appvoice.desktop.ui.appIcon
import com.renveza.appvoice.desktop.ui.islandWindowHeight
import com.renveza.appvoice.desktop.ui.islandWindowWidth
import com.renveza.appvoice.engine.Cloud
import com.renveza.appvoice.engine.DictationController

import java.awt.GraphicsEnvironment
import java.awt.Toolkit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Extra pixels of tolerance around the pill's bounds, so the pointer counts as hovering slightly
 * outside its exact edge.
 */
private const val PILL_SLOP_PX = 6f

/** Which page the main window shows, or null while it is closed. */
private val openPage = MutableStateFlow<Page?>(null)

/**
 * Quit the app — set once the Compose application is up, because only an
 * [ApplicationScope] can end it. The updater calls through this to restart.
 */
var quitApp: () -> Unit = {}

/**
 * Bumped whenever the main window should be raised. Unlike a toggle this
 * always reads as a change, so showing the same page again still raises a
 * window that is already open.
 */
private val raise = MutableStateFlow(0)

/** Open [page] (or the page already open, if one is) and raise the window. */
private fun show(page: Page = Page.Home) {
    // An open page is kept, so an incoming request only raises the window and never switches away
    // from the page the user is on.
    openPage.value = openPage.value ?: page
    // A new value is pushed even when the page is already open, so the window
    // is always raised — without disturbing the page in use.
    raise.value++
}

/**
 * The assembled desktop app: the dictation engine, the system tray, and the
 * windows — the dock island and the main window.
 */
fun main(args: Array<String>) {
    // A second launch hands off to the running instance, which shows its window,
    // and exits.
    if (!SingleInstance.claim { show() }) return

    DesktopEngine.install()
    // SupervisorJob keeps one failed child, such as a single failed refresh loop, from cancelling
    // the other app-wide coroutines that share this scope.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val host = DesktopHost()

    val platform = DesktopPlatform(
        appScope,
        // A feature that needs an upgrade opens the Pro page.
        { openPage.value = Page.Pro; raise.value++ },
        host::prefetchSelection,
    )
    val controller = DictationController(platform, appScope, host)
    val pushToTalk = PushToTalk(controller, appScope)

    val hotkeys = HotkeyListener(
        DesktopSettings.prefs.value.hotkey,
        pushToTalk::press,
        pushToTalk::release,
        pushToTalk::abort,
        pushToTalk::escape,
        host::userTyped,
    ).also { it.start() }

    // Re-applies the prefs to the hotkey listener whenever they change.
    appScope.launch {
        // distinctUntilChanged drops emissions whose mapped value is unchanged, so unrelated pref
        // edits leave the listener alone.
        MainMainInvokeSuspendInlinedMapClosure2x1(DesktopSettings.prefs)
            .distinctUntilChanged()
            .collect(MainMainClosure2x2(hotkeys))
    }
    // Start the update watchdog.
    Updater.start(appScope)
    // Refreshes the account snapshot every 15 minutes.
    appScope.launch {
        // The first refresh runs at startup, and each later one waits 15 minutes after the last
        // one finishes. A slow refresh pushes the next one back.
        while (true) {
            Cloud.refresh()
            delay(15 * 60_000L)
        }
    }

    // A --background launch brings up only the tray; any other launch opens the
    // main window.
    if (!args.contains("--background")) openPage.value = Page.Home

    // On the first run, register start-at-login once.
    if (!DesktopSettings.onboardingDone) {
        // The flag is set before Autostart.set, so start-at-login is registered on one run at
        // most, even if that call fails.
        DesktopSettings.onboardingDone = true
        Autostart.set(true)
    }

    application {
        // Keyed on controller and this scope, so the quit lambda is rebuilt only if either
        // changes. The dictation engine is released before the application exits.
        quitApp = remember(controller, this) {
            {
                controller.release()
                exitApplication()
            }
        }
        AppTray(controller)
        IslandWindow(controller)
        MainWindow()
    }
}

@Composable
private fun ApplicationScope.AppTray(controller: DictationController) {
    val prefs by DesktopSettings.prefs.collectAsState()
    val updateState by Updater.state.collectAsState()
    Tray(
        icon = BitmapPainter(appIcon),
        tooltip = tr("desk_tray_tooltip", prefs.hotkey.label),
        onAction = { show() },
    ) {
        Item(tr("desk_tray_open"), onClick = { show() })
        // Update rows appear only when an update is ready or available.
        if (Updater.canInstall) when (val s = updateState) {
            is Updater.State.Ready ->
                Item(tr("desk_update_tray", s.version), onClick = { Updater.installAndRestart(quitApp) })
            is Updater.State.Available ->
                Item(tr("desk_update_tray_download", s.version), onClick = { show() })
            else -> Unit
        }
        Item(
            tr(if (prefs.enabled) "desk_tray_pause" else "desk_tray_resume"),
            onClick = { DesktopSettings.setEnabled(!prefs.enabled) },
        )
        Separator()
        // This does the same as quitApp but is written inline, so it works even before quitApp has
        // been assigned.
        Item(tr("desk_tray_quit"), onClick = { controller.release(); exitApplication() })
    }
}

/**
 * The always-on dock island: a transparent, undecorated, always-on-top window
 * centered above the bottom of the screen's work area.
 */
@Composable
private fun IslandWindow(controller: DictationController) {
    val gc = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
    val screen = gc.bounds
    val work = Toolkit.getDefaultToolkit().getScreenInsets(gc)
    // Centered horizontally, resting on the bottom of the work area.
    val defaultX = screen.x + (screen.width - islandWindowWidth.value.toInt()) / 2
    // The work-area bottom inset is subtracted so the island rests on top of the taskbar instead
    // of under it.
    val defaultY = screen.y + screen.height - work.bottom - islandWindowHeight.value.toInt()
    val position = WindowPosition(defaultX.dp, defaultY.dp)

    val windowState = rememberWindowState(
        position = position,
        size = DpSize(islandWindowWidth, islandWindowHeight),
    )
    // Closing is ignored — the tray (and its Quit item) owns the lifecycle.
    Window(
        onCloseRequest = {},
        state = windowState,
        title = "YVoice",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        // Floating, so it sits over the active window instead of behind it.
        alwaysOnTop = true,
    ) {
        // One-time setup of the island window.
        LaunchedEffect(Unit, MainIslandWindowClosure2x1x1(this))
        // The pill's measured bounds start at Rect.Zero and are replaced by the first report from
        // Island.
        val islandPos = remember { mutableStateOf(Rect.Zero) }
        var pillRect by islandPos
        val hovered = remember { mutableStateOf(false) }
        val undimmed by hovered
        // Keeps the hover flag in step with the pointer and the measured pill.
        LaunchedEffect(Unit, MainIslandWindowClosure2x2x1(this, islandPos, hovered))
        Island(controller, undimmed) { pillRect = it }
    }
}

/**
 * The main window, composed only while [openPage] holds a page.
 */
@Composable
private fun MainWindow() {
    // Only composed while open; closing it just hides it, backgrounding to the tray.
    val page by openPage.collectAsState()
    // Returning early removes the window from composition while no page is open. Reopening builds
    // a fresh window state, so size and position reset to the defaults.
    val open = page ?: return
    val windowState = rememberWindowState(
        position = WindowPosition.Aligned(Alignment.Center),
        size = DpSize(980.dp, 720.dp),
    )
    // Hide, don't quit — the tray owns the process and Quit ends it.
    val hide = remember { { openPage.value = null } }
    Window(
        onCloseRequest = hide,
        state = windowState,
        title = "YVoice",
        icon = BitmapPainter(appIcon),
        undecorated = true,
    ) {
        val win = this
        // One-time setup of the main window.
        LaunchedEffect(Unit, MainMainWindowClosure1x1x1(win))
        // Reacts to each change of the window placement.
        val placement = windowState.placement
        LaunchedEffect(placement, MainMainWindowClosure1x2x1(win))
        // Brings the window forward each time [raise] is bumped.
        val raised by raise.collectAsState()
        // Keyed on the counter, so every bump re-runs the effect, even when the page is unchanged.
        LaunchedEffect(raised, MainMainWindowClosure1x3x1(win))
        MainWindowContent(
            open,
            { openPage.value = it },
            {
                TitleBar(
                    win,
                    windowState,
                    { windowState.isMinimized = true },
                    hide,
                )
            },
            { ResizeEdges(win.window, windowState.placement == WindowPlacement.Floating) },
            windowState.placement == WindowPlacement.Floating,
        )
    }
}
