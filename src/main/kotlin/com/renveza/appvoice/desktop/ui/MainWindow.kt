/*
 * Builds the main window's content: a Material theme set in IBM Plex Sans, a frame with a
 * navigation column, and one scrolling page chosen by page. The pages read DesktopPrefs from
 * DesktopSettings.prefs and other engine flows as Compose state. Each control writes back through
 * a setter, so the next emitted value redraws the page. Slower actions (own key, code redemption,
 * Google sign-in, style profile) run on a scope remembered by the composable. Their busy and
 * status values live in MutableState holders that the launched work also receives. Shared controls
 * (Header, Toggle, Choice, Entry) keep the page layouts uniform.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.renveza.appvoice.data.Style
import com.renveza.appvoice.desktop.Autostart
import com.renveza.appvoice.desktop.BuildInfo
import com.renveza.appvoice.desktop.DesktopMemory
import com.renveza.appvoice.desktop.DesktopPrefs
import com.renveza.appvoice.desktop.DesktopSettings
import com.renveza.appvoice.desktop.GoogleAuth
import com.renveza.appvoice.desktop.Hotkey
import com.renveza.appvoice.desktop.JavaSoundSource
import com.renveza.appvoice.desktop.Strings
import com.renveza.appvoice.desktop.Updater
import com.renveza.appvoice.desktop.quitApp
import com.renveza.appvoice.desktop.tr
import com.renveza.appvoice.engine.Ai
import com.renveza.appvoice.engine.Cloud
import com.renveza.appvoice.engine.DirectPay
import com.renveza.appvoice.engine.PlanLimits
import com.renveza.appvoice.data.Stats
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 The main window: title bar, navigation over Page, and the pages Home, Settings, History,
 Pro and Memory. Every control calls the settings setter or engine function it shows.
*/

/** The app's Material theme: light or dark with the system, in IBM Plex Sans. */
@Composable
fun YVoiceTheme(content: @Composable () -> Unit) {
    // plex copies a style and only swaps its font family, so sizes, weights and line heights stay
    // Material's defaults.
    val plex = { s: TextStyle -> s.copy(fontFamily = plexSans) }
    val t = Typography()
    // The fifteen styles are passed by position, so they must stay in Typography's constructor
    // order, display through label.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        typography = Typography(
            plex(t.displayLarge), plex(t.displayMedium), plex(t.displaySmall),
            plex(t.headlineLarge), plex(t.headlineMedium), plex(t.headlineSmall),
            plex(t.titleLarge), plex(t.titleMedium), plex(t.titleSmall),
            plex(t.bodyLarge), plex(t.bodyMedium), plex(t.bodySmall),
            plex(t.labelLarge), plex(t.labelMedium), plex(t.labelSmall),
        ),
        content = content,
    )
}

/**
 * The title bar and resize edges come from the caller. This function only places them: the title
 * bar on top, the edges over everything.
 */
@Composable
fun MainWindowContent(
    page: Page,
    onNavigate: (Page) -> Unit,
    titleBar: @Composable () -> Unit,
    resizeEdges: @Composable BoxScope.() -> Unit,
    floating: Boolean,
) {
    val prefs by DesktopSettings.prefs.collectAsState()
    YVoiceTheme {
        val c = MaterialTheme.colorScheme
        // The 1 dp outline is drawn only when floating is true, that is, when the caller reports
        // the window floats free.
        Box(
            Modifier.fillMaxSize().background(c.surface)
                .then(if (floating) Modifier.border(1.dp, c.outlineVariant) else Modifier),
        ) {
            Column(Modifier.fillMaxSize()) {
                titleBar()
                // A new language rebuilds the pages, so every text is read again.
                key(prefs.language) {
                    // This block sits inside key(prefs.language), so a language change rebuilds it
                    // and reads Strings.hebrew again, flipping the layout direction along with the
                    // texts.
                    CompositionLocalProvider(LocalLayoutDirection provides if (Strings.hebrew) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                        Row(Modifier.fillMaxSize()) {
                            // The navigation column is a fixed 200 dp. Its labels come from "nav_"
                            // plus the lowercased page name, for example Page.Pro gives nav_pro.
                            Column(Modifier.width(200.dp).fillMaxHeight().padding(12.dp)) {
                                Page.entries.forEach { p ->
                                    NavigationDrawerItem(
                                        label = { Text(tr("nav_" + p.name.lowercase())) },
                                        selected = p == page,
                                        onClick = { onNavigate(p) },
                                    )
                                }
                            }
                            // Scrolling comes before padding, so the 24 dp padding scrolls with
                            // the page rather than staying fixed around it.
                            Column(
                                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                when (page) {
                                    Page.Home -> HomePage(prefs)
                                    Page.Settings -> SettingsPage(prefs)
                                    Page.History -> HistoryPage(prefs)
                                    Page.Pro -> ProPage()
                                    Page.Memory -> MemoryPage()
                                }
                            }
                        }
                    }
                }
            }
            // resizeEdges is the last child of the Box, so it is drawn over the pages and gets
            // pointer input at the window's edges before them.
            resizeEdges()
        }
    }
}

// ── Home ───────────────────────────────────────────────────────────────────

/** A 24 dp icon of [paths], each filled even-odd so inner rings cut holes; callers tint it. */
private fun icon(vararg paths: String) = ImageVector.Builder(
    defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
).apply {
    // Each path string becomes one even-odd filled path. The first "en" path is a circle of radius
    // 9 plus one of radius 7 at the same centre, so only a 2-unit ring is painted.
    paths.forEach { addPath(PathParser().parsePathString(it).toNodes(), fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) }
}.build()

/** The examples to try, keyed by what the engine marks as tried. */
private val TRY_ICONS = listOf(
    "voicefix" to arrayOf("M4 20h4L19 9l-4-4L4 16z"),
    "en" to arrayOf(
        "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 5a7 7 0 1 1 0 14a7 7 0 1 1 0-14z",
        "M12 3a4 9 0 1 0 0 18a4 9 0 1 0 0-18zM12 5a2.2 7 0 1 1 0 14a2.2 7 0 1 1 0-14z",
        "M4 11h16v2H4z",
    ),
    "remind" to arrayOf("M12 3a6 6 0 0 0-6 6v5l-2 3h16l-2-3V9a6 6 0 0 0-6-6zM10 19a2 2 0 0 0 4 0z"),
    "note" to arrayOf("M5 3h14v18H5zM8 7h8v2H8zM8 11h8v2H8zM8 15h5v2H8z"),
    "fix" to arrayOf("M4 12.5l1.5-1.5 3.5 3.5 9.5-9.5 1.5 1.5-11 11z"),
)

/**
 * A new list with new ImageVectors is built on every call, with its texts looked up through keys
 * such as try_en_title and try_en_how.
 */
private fun tryCards() = TRY_ICONS.map { (key, paths) ->
    TryCard(key, icon(*paths), tr("try_${key}_title"), tr("try_${key}_example"), tr("try_${key}_how"))
}

@Composable
private fun HomePage(prefs: DesktopPrefs) {
    // Both values are observed, so the weekly numbers and the update line redraw as soon as Stats
    // or Updater emits.
    val week by Stats.week.collectAsState()
    val update by Updater.state.collectAsState()
    Text(tr("home_hotkey", prefs.hotkey.label), style = MaterialTheme.typography.headlineSmall)
    // The update line appears only when Updater.canInstall holds. Ready offers the install button,
    // Available only names the version, and Idle shows nothing.
    if (Updater.canInstall) when (val u = update) {
        is Updater.State.Ready -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("desk_update_tray", u.version), Modifier.weight(1f))
            // installAndRestart gets quitApp, which it calls only after the installer process has
            // started.
            Button(onClick = { Updater.installAndRestart(quitApp) }) { Text(tr("home_update_install")) }
        }
        is Updater.State.Available -> Text(tr("home_update_available", u.version))
        else -> Unit
    }
    Header(tr("home_week"))
    Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Stat(week.words, tr("home_words"))
        Stat(week.minutesSaved, tr("home_minutes_saved"))
        Stat(week.dictations, tr("home_dictations"))
    }
    Header(tr("home_try"))
    // Each card is marked tried when its key, such as "voicefix", is in prefs.triedFeats.
    tryCards().forEach { card ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Icon(card.icon, contentDescription = null, modifier = Modifier.size(24.dp))
                Column(Modifier.weight(1f)) {
                    Text(card.title, fontWeight = FontWeight.SemiBold)
                    Text("“${card.example}”", style = MaterialTheme.typography.bodyLarge)
                    Text(card.how, style = MaterialTheme.typography.bodySmall)
                }
                if (card.key in prefs.triedFeats) Text("✓ " + tr("home_tried"), color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

@Composable
private fun Stat(value: Int, label: String) = Column {
    Text(value.toString(), style = MaterialTheme.typography.headlineMedium)
    Text(label, style = MaterialTheme.typography.bodySmall)
}

// ── Settings ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsPage(prefs: DesktopPrefs) {
    // Each Toggle passes the current pref and a setter. Toggle calls the setter with the flipped
    // value, and the switch follows once prefs emits again.
    Header(tr("set_dictation"))
    Toggle(tr("set_polish"), prefs.polishEnabled, SetPolishEnabledReference(DesktopSettings))
    Toggle(tr("set_selection_commands"), prefs.selectionCommands, SetSelectionCommandsReference(DesktopSettings))
    Toggle(tr("set_sounds"), prefs.sounds, SetSoundsReference(DesktopSettings))
    Toggle(tr("set_use_context"), prefs.useContext, SetUseContextReference(DesktopSettings))
    Toggle(tr("set_live_mode"), prefs.liveMode, DesktopSettings::setLiveMode)
    // 0 means off. The other options go to tr("set_seconds", n), so choosing 5 fills {0} with 5.
    Choice(tr("set_silence_stop"), listOf(0, 2, 3, 5, 10), prefs.silenceStopSec,
        { if (it == 0) tr("set_off") else tr("set_seconds", it) }, DesktopSettings::setSilenceStop)
    Choice(tr("set_hotkey"), Hotkey.entries, prefs.hotkey, Hotkey::label, DesktopSettings::setHotkey)
    // The device list is read once, while the page stays composed, and starts with null for the
    // system default. The chip label for null comes from tr("set_default").
    val mics = remember { listOf<String?>(null) + JavaSoundSource.microphones() }
    Choice(tr("set_microphone"), mics, prefs.microphone, { it ?: tr("set_default") }, DesktopSettings::setMicrophone)
    // The language names for he and en are fixed, each in its own language, so they read the same
    // whatever the UI language. Only "auto" is translated.
    Choice(tr("set_language"), listOf("auto", "he", "en"), prefs.language,
        { mapOf("auto" to tr("set_default"), "he" to "עברית", "en" to "English").getValue(it) }, DesktopSettings::setLanguage)
    // Autostart.enabled is not observable, so it is held in local state. After set, it is read
    // again, so the switch shows what Autostart reports rather than the value that was asked for.
    if (Autostart.available) {
        var on by remember { mutableStateOf(Autostart.enabled) }
        Toggle(tr("set_autostart"), on) { Autostart.set(it); on = Autostart.enabled }
    }

    Header(tr("set_keywords"))
    // keywordList is recomputed only when prefs.keywords changes. Tapping a chip removes that
    // keyword.
    val words = remember(prefs.keywords) { DesktopSettings.keywordList() }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        words.forEach { w ->
            InputChip(selected = false, onClick = { DesktopSettings.removeKeyword(w) }, label = { Text("$w  ✕") })
        }
    }
    var word by remember { mutableStateOf("") }
    // Add is enabled only for non-blank text, and the field is cleared after the keyword is handed
    // to DesktopSettings.
    Entry(word, { word = it }, tr("set_keyword_new"), tr("set_add"), word.isNotBlank()) {
        DesktopSettings.addKeyword(word)
        word = ""
    }

    Header(tr("set_account"))
    OwnKey(prefs)
    CodeEntry()
    // The Google row exists only when GoogleAuth.available. The line next to the button shows the
    // last sign-in error, or else the account's email, or else nothing.
    if (GoogleAuth.available) {
        val google = rememberGoogleSignIn()
        val account by Cloud.account.collectAsState()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = google::start, enabled = !google.busy.value) { Text(tr("set_google")) }
            Spacer(Modifier.width(12.dp))
            Text(google.error.value.ifEmpty { account?.email.orEmpty() })
        }
    }

    MyStyle()
    Text("YVoice ${BuildInfo.version}", style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun OwnKey(prefs: DesktopPrefs) {
    // The field text, the status and busy are separate holders, and the same holders are passed to
    // OwnKeyValidation. busy is set before the launch, so Save stays disabled while it is true.
    val scope = rememberCoroutineScope()
    val keyText = remember { mutableStateOf("") }
    val keyStatus = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The heading switches to its "saved" text once prefs report that a key is stored. The field
    // itself starts empty and never shows the stored key.
    Text(tr(if (prefs.hasApiKey) "set_own_key_saved" else "set_own_key"))
    Entry(keyText.value, { keyText.value = it }, tr("set_own_key_hint"), tr("set_save"), !busy.value && keyText.value.isNotBlank(), secret = true) {
        busy.value = true
        scope.launch(block = OwnKeyValidation(keyText, keyStatus, busy))
    }
    if (keyStatus.value.isNotEmpty()) Text(keyStatus.value)
}

@Composable
private fun CodeEntry() {
    val scope = rememberCoroutineScope()
    // This follows the same pattern as OwnKey. CodeRedemption receives the code, result and busy
    // holders, and any non-empty result is shown under the field.
    val codeText = remember { mutableStateOf("") }
    val codeResult = remember { mutableStateOf("") }
    val codeBusy = remember { mutableStateOf(false) }
    Entry(codeText.value, { codeText.value = it }, tr("set_code"), tr("set_redeem"), !codeBusy.value && codeText.value.isNotBlank()) {
        codeBusy.value = true
        scope.launch(block = CodeRedemption(codeText, codeResult, codeBusy))
    }
    if (codeResult.value.isNotEmpty()) Text(codeResult.value)
}

/** One Google sign-in at a time: [busy] while it runs, [error] after a failure. */
internal class GoogleSignIn(val busy: MutableState<Boolean>, val error: MutableState<String>, private val scope: CoroutineScope) {
    /**
     * The old error is cleared and busy is raised before GoogleSignInAttempt is launched. The
     * button is disabled while busy, so one attempt runs at a time.
     */
    fun start() {
        busy.value = true
        error.value = ""
        scope.launch(block = GoogleSignInAttempt(error, busy))
    }
}

@Composable
internal fun rememberGoogleSignIn(): GoogleSignIn {
    val scope = rememberCoroutineScope()
    return remember { GoogleSignIn(mutableStateOf(false), mutableStateOf(""), scope) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MyStyle() {
    // note is remembered against style.note, so a stored note that changes elsewhere replaces the
    // text being edited here.
    val style by Style.state.collectAsState()
    val scope = rememberCoroutineScope()
    var sample by remember { mutableStateOf("") }
    var note by remember(style.note) { mutableStateOf(style.note) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Header(tr("set_style"))
    Text(tr("set_style_help"), style = MaterialTheme.typography.bodySmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        style.samples.forEach { s ->
            InputChip(selected = false, onClick = { Style.removeSample(s) }, label = { Text(s.take(40) + "  ✕") })
        }
    }
    Entry(sample, { sample = it }, tr("set_style_sample"), tr("set_add"), sample.isNotBlank()) {
        Style.addSample(sample)
        sample = ""
    }
    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text(tr("set_style_note")) })
    style.profile?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Build is enabled when not busy and there is at least one sample or a non-blank note. It
        // saves the note first. Then it asks the AI for a profile from the current samples,
        // passing null when the note is blank. A null result leaves the stored profile as it is.
        Button(enabled = !busy && (style.samples.isNotEmpty() || note.isNotBlank()), onClick = {
            Style.setNote(note)
            busy = true
            status = ""
            scope.launch {
                try {
                    Ai.styleProfile(Style.state.value.samples, note.ifBlank { null })?.let(Style::setProfile)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    status = Ai.friendlyError(t)
                }
                busy = false
            }
        }) { Text(tr("set_style_build")) }
        TextButton(onClick = Style::clear) { Text(tr("set_clear")) }
        Text(status)
    }
}

// ── History ────────────────────────────────────────────────────────────────

@Composable
private fun HistoryPage(prefs: DesktopPrefs) {
    Header(tr("nav_history"))
    if (prefs.history.isEmpty()) Text(tr("history_empty"))
    // Stored newest first.
    prefs.history.forEach { h ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(h, Modifier.weight(1f))
            // Copy puts the entry on the system clipboard as plain text, with no clipboard owner.
            TextButton(onClick = { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(h), null) }) {
                Text(tr("history_copy"))
            }
        }
    }
    // Clear appears only when there is history to clear.
    if (prefs.history.isNotEmpty()) TextButton(onClick = DesktopSettings::clearHistory) { Text(tr("set_clear")) }
}

// ── Pro ────────────────────────────────────────────────────────────────────

@Composable
private fun ProPage() {
    val account by Cloud.account.collectAsState()
    Header(tr("nav_pro"))
    // The account is copied into a local value so the null check can smart-cast it. A delegated
    // property cannot be smart-cast.
    val a = account
    if (a == null) Text(tr("pro_no_account")) else {
        Text(tr("pro_plan", a.plan.name), style = MaterialTheme.typography.titleLarge)
        Text(tr("pro_minutes_left", a.minutesLeft))
        // The writes line shows only when the plan has a write limit. A null writesLeft hides it.
        a.writesLeft?.let { Text(tr("pro_writes_left", it)) }
        Text(tr("pro_features") + " " + a.features.joinToString(" · ") { tr("feat_" + it.key) })
        a.email?.let { Text(it) }
    }
    Header(tr("pro_plans"))
    // The plan limits and prices are filled into the texts' {0}, {1} and {2} placeholders in the
    // order given.
    Text(tr("pro_free", PlanLimits.FREE_WEEKLY_MINUTES, PlanLimits.FREE_ACTIONS_PER_DAY, PlanLimits.TASTE_LIVE_MINUTES))
    Text(tr("pro_pro", PlanLimits.PRO_MINUTES, PlanLimits.PRO_LIVE_MINUTES))
    Text(tr("pro_prices", DirectPay.MONTHLY, DirectPay.YEARLY, DirectPay.YEARLY_LAUNCH), style = MaterialTheme.typography.titleMedium)
    Text(tr("pro_pay", DirectPay.PHONE))
    // The WhatsApp message text is translated before it goes into the link. runCatching drops any
    // failure to open the browser.
    Button(onClick = {
        // As the calendar link does, a browser that cannot open leaves nothing behind.
        runCatching { Desktop.getDesktop().browse(URI(DirectPay.whatsappLink(tr("pro_whatsapp_message")))) }
    }) { Text(tr("pro_whatsapp")) }
}

// ── Memory ─────────────────────────────────────────────────────────────────

@Composable
private fun MemoryPage() {
    val items by DesktopMemory.items.collectAsState()
    // Every item that is not a Task counts as a note, so a new kind would be listed under notes.
    val (tasks, notes) = items.partition { it.kind == DesktopMemory.Kind.Task }
    Header(tr("memory_tasks"))
    if (tasks.isEmpty()) Text(tr("memory_none"))
    tasks.forEach { t ->
        Row(
            Modifier.toggleable(t.done, role = Role.Checkbox, onValueChange = { DesktopMemory.setDone(t.id, it) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(t.done, onCheckedChange = null)
            Column(Modifier.weight(1f)) {
                Text(t.text, textDecoration = if (t.done) TextDecoration.LineThrough else null)
                t.due?.let { Text(whenText(it), style = MaterialTheme.typography.bodySmall) }
            }
            TextButton(onClick = { DesktopMemory.delete(t.id) }) { Text(tr("memory_delete")) }
        }
    }
    Header(tr("memory_notes"))
    if (notes.isEmpty()) Text(tr("memory_none"))
    notes.forEach { n ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(n.text, Modifier.weight(1f))
            TextButton(onClick = { DesktopMemory.delete(n.id) }) { Text(tr("memory_delete")) }
        }
    }
}

// ── Controls ───────────────────────────────────────────────────────────────

@Composable
private fun Header(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Row and Switch form one click target. toggleable calls onChange with the opposite of
    // checked, and the Switch only shows the state.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(label: String, options: List<T>, selected: T, name: (T) -> String, onPick: (T) -> Unit) {
    Column {
        Text(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { o -> FilterChip(o == selected, onClick = { onPick(o) }, label = { Text(name(o)) }) }
        }
    }
}

/** A text field with one button that acts on it. */
@Composable
private fun Entry(
    value: String, onChange: (String) -> Unit, hint: String, action: String, enabled: Boolean,
    secret: Boolean = false, onAction: () -> Unit,
) {
    // The field is single-line and the button is the only way to act, so pressing Enter does
    // nothing. enabled only gates the button, never the typing.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value, onChange, Modifier.weight(1f), singleLine = true, placeholder = { Text(hint) },
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        )
        Button(onClick = onAction, enabled = enabled) { Text(action) }
    }
}
