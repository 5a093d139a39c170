package com.renveza.appvoice.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.window.rememberTrayState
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
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Toolkit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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

// Bumped to rebuild the island window from scratch.
private val islandGeneration = MutableStateFlow(0)

private const val ISLAND_CHECK_MS = 5000L

// Rebuilds the island when the primary screen changes or the machine wakes from sleep.
private fun CoroutineScope.watchIslandWindow(): Job = launch {
    // Returns null when the screen query throws, so a failed lookup never counts as a change and
    // never overwrites the last known screen.
    fun screen(): Pair<Rectangle, Insets>? = runCatching {
        val c = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        c.bounds to Toolkit.getDefaultToolkit().getScreenInsets(c)
    }.getOrNull()

    var last = screen()
    var tick = System.currentTimeMillis()
    while (true) {
        delay(ISLAND_CHECK_MS)
        val now = System.currentTimeMillis()
        // A gap far longer than the check interval means the machine was asleep.
        val slept = now - tick > 20_000L
        tick = now
        val s = screen()
        // A null reading alone never triggers a rebuild; only a sleep gap or a real difference
        // from the last good reading does.
        if (slept || (s != null && s != last)) {
            DesktopEngine.log("island: rebuilt (${if (slept) "woke from sleep" else "screens changed"})")
            // Incrementing changes the key around IslandWindow, so Compose disposes the old window
            // and builds a new one that recomputes its position from the current screen.
            islandGeneration.value++
        }
        if (s != null) last = s
    }
}

/** Open [page] (or the page already open, if one is) and raise the window. */
private fun show(page: Page = Page.Home) {
    // Keeps whatever page is already open and only opens the given page when no window is showing;
    // the raise counter still bumps so the existing window comes forward.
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
    // Only one instance runs; a second launch brings the window forward.
    // A second launch hands off to the running instance, which shows its window,
    // and exits.
    if (!SingleInstance.claim { show() }) return

    DesktopEngine.install()

    // SupervisorJob keeps one failed child, such as a single failed refresh loop, from cancelling
    // the other app-wide coroutines that share this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val host = DesktopHost()
    val controller = DictationController(
        DesktopPlatform(scope, {
            // A feature that needs an upgrade opens the Pro page.
            // Opening the Pro page overrides any page already shown, unlike show(), which leaves
            // the current page alone.
            openPage.value = Page.Pro
            raise.value++
        }, host::prefetchSelection),
        scope,
        host,
    )
    // Set before the hotkey listener starts, so the first dictation already uses it.
    controller.setLongUndo(true)

    val ptt = PushToTalk(controller, scope)
    val hotkeys = HotkeyListener(
        DesktopSettings.prefs.value.hotkey,
        onPress = ptt::press,
        onRelease = ptt::release,
        onAbort = ptt::abort,
        onEscape = ptt::escape,
        onTyped = host::userTyped,
    ).also { it.start() }
    FocusWatcher.start()
    scope.watchIslandWindow()

    // Re-applies the prefs to the hotkey listener whenever they change.
    scope.launch {
        // distinctUntilChanged drops emissions whose mapped value is unchanged, so unrelated pref
        // edits leave the listener alone.
        HotkeyFlow(DesktopSettings.prefs)
            .distinctUntilChanged()
            .collect(HotkeyApplier(hotkeys))
    }

    // Start the update watchdog.
    Updater.start(scope)
    DesktopMemory.startRinging(scope)
    // Refreshes the account snapshot every 15 minutes.
    scope.launch {
        // The first refresh runs at startup, and each later one waits 15 minutes after the last
        // one finishes. A slow refresh pushes the next one back.
        while (true) {
            Cloud.refresh()
            // Refreshes every 15 minutes: 15 × 60 × 1000 = 900000 ms. The first refresh runs right
            // away at startup.
            delay(15 * 60 * 1000)
        }
    }

    // Stay in the tray when launched with --background.
    // A --background launch brings up only the tray; any other launch opens the
    // main window.
    if ("--background" !in args) openPage.value = Page.Home

    // First launch: enable autostart once; after that the user's setting stands.
    // On the first run, register start-at-login once.
    if (!DesktopSettings.onboardingDone) {
        // The flag is set before Autostart.set, so start-at-login is registered on one run at
        // most, even if that call fails.
        DesktopSettings.onboardingDone = true
        Autostart.set(true)
    }

    application {
        // Releases the controller before exiting; the tray Quit item does the same steps inline.
        // Keyed on controller and this scope, so the quit lambda is rebuilt only if either
        // changes. The dictation engine is released before the application exits.
        val quit = remember(controller, this) { { controller.release(); exitApplication() } }
        // Exposed globally so the updater can shut the app down before restarting it.
        quitApp = quit
        AppTray(controller)
        // Reading islandGeneration here ties the island's identity to the generation number; the
        // main window is outside the key and survives a rebuild.
        key(islandGeneration.collectAsState().value) {
            IslandWindow(controller)
        }
        MainWindow()
    }
}

@Composable
private fun ApplicationScope.AppTray(controller: DictationController) {
    val prefs by DesktopSettings.prefs.collectAsState()
    val update by Updater.state.collectAsState()
    val trayState = rememberTrayState()
    LaunchedEffect(Unit) { DesktopMemory.due.collect(ReminderNotifier(trayState)) }
    Tray(
        icon = BitmapPainter(appIcon),
        state = trayState,
        tooltip = tr("desk_tray_tooltip", prefs.hotkey.label),
        onAction = ::show,
        menu = {
            Item(tr("desk_tray_open"), onClick = ::show)
            Item(tr("desk_memory_title"), onClick = {
                openPage.value = Page.Memory
                raise.value++
            })
            // Only offer updates when the in-app updater can install them.
            if (Updater.canInstall) {
                // Update rows appear only when an update is ready or available.
                when (val u = update) {
                    is Updater.State.Ready -> Item(tr("desk_update_tray", u.version)) { Updater.installAndRestart(quitApp) }
                    is Updater.State.Available -> Item(tr("desk_update_tray_download", u.version), onClick = ::show)
                    else -> Unit
                }
            }
            Item(tr(if (prefs.enabled) "desk_tray_pause" else "desk_tray_resume")) {
                DesktopSettings.setEnabled(!prefs.enabled)
            }
            Separator()
            // This does the same as quitApp but is written inline, so it works even before quitApp has
            // been assigned.
            Item(tr("desk_tray_quit")) { controller.release(); exitApplication() }
        },
    )
}

/**
 * The always-on dock island: a transparent, undecorated, always-on-top window
 * at the top of the primary screen.
 */
@Composable
private fun IslandWindow(controller: DictationController) {
    // Topmost point, centered on the primary screen.
    val device = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
    val gc = device.defaultConfiguration
    val bounds = gc.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
    // Centers on the primary screen, e.g. bounds.x 0, width 1920 and an island 400 wide give x =
    // 760. Pixel values are passed as dp unchanged.
    val x = bounds.x + (bounds.width - islandWindowWidth.value.toInt()) / 2
    // Sits just below any top inset such as a menu bar, so the island is not hidden behind it.
    val y = bounds.y + insets.top

    val state = rememberWindowState(position = WindowPosition(x.dp, y.dp), size = DpSize(islandWindowWidth, islandWindowHeight))
    // Closing is ignored — the tray (and its Quit item) owns the lifecycle.
    Window(
        onCloseRequest = {},           // never closes — only the whole app can
        state = state,
        title = "YVoice",
        undecorated = true,
        transparent = true,
        resizable = false,
        // Floating, so it sits over the active window instead of behind it.
        alwaysOnTop = true,
        focusable = false,
    ) {
        // One-time setup of the island window.
        LaunchedEffect(Unit, NonActivatingIsland(this))
        // Pill bounds as reported by the island.
        // The pill's measured bounds start at Rect.Zero and are replaced by the first report from
        // Island.
        val pill = remember { mutableStateOf(Rect.Zero) }
        val hovered = remember { mutableStateOf(false) }
        // Keeps the hover flag in step with the pointer and the measured pill.
        LaunchedEffect(Unit, IslandHoverTracker(this, pill, hovered))
        val typing by FocusWatcher.typing.collectAsState()
        Island(controller, hovered.value, typing) { r -> pill.value = r }
    }
}

/**
 * The main window, composed only while [openPage] holds a page.
 */
@Composable
private fun MainWindow() {
    // Only composed while open; closing it just hides it, backgrounding to the tray.
    val page by openPage.collectAsState()
    // A null page means no main window at all; closing sets it back to null instead of hiding the
    // window, so reopening builds a fresh window state.
    // Returning early removes the window from composition while no page is open. Reopening builds
    // a fresh window state, so size and position reset to the defaults.
    val open = page ?: return

    val state = rememberWindowState(
        position = WindowPosition.Aligned(Alignment.Center),
        size = DpSize(980.dp, 720.dp),
    )
    // Hide, don't quit — the tray owns the process and Quit ends it.
    val close = { openPage.value = null }
    Window(
        onCloseRequest = close,
        state = state,
        title = "YVoice",
        icon = BitmapPainter(appIcon),
        undecorated = true,
    ) {
        // One-time setup of the main window.
        LaunchedEffect(Unit, FramelessWindowSetup(this))
        // Reacts to each change of the window placement.
        // Restarts whenever placement changes between floating, maximized and fullscreen.
        LaunchedEffect(state.placement, WorkAreaBounds(this))
        // Brings the window forward each time [raise] is bumped.
        val raised by raise.collectAsState()
        // Each increment of raise restarts this effect, which is how show() and a second launch
        // bring an already open window forward.
        // Keyed on the counter, so every bump re-runs the effect, even when the page is unchanged.
        LaunchedEffect(raised, WindowRaiser(this))

        MainWindowContent(
            page = open,
            onNavigate = { openPage.value = it },
            titleBar = { TitleBar(state, { state.isMinimized = true }, close) },
            resizeEdges = { ResizeEdges(window, state.placement == WindowPlacement.Floating) },
            floating = state.placement == WindowPlacement.Floating,
        )
    }
}
