/*
 * Turns the controller's state, the settings and the hover and typing flags into one IslandMode
 * with islandMode, and Island draws the pill for that mode. IslandBody picks the pill's content
 * for the mode. Recording feeds a remembered VoiceMeter from the controller's level flow, and
 * CardBody lays out an offer card with the buttons from cardActions. Island also keeps extras,
 * which hold the first-recording hint and the clean-up offer. Extras are set when a Recording or
 * Success state arrives and cleared again on Idle.
 */
package com.renveza.appvoice.desktop.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveza.appvoice.desktop.DesktopSettings
import com.renveza.appvoice.desktop.Strings
import com.renveza.appvoice.desktop.tr
import com.renveza.appvoice.engine.Card
import com.renveza.appvoice.engine.DictationController
import com.renveza.appvoice.engine.DictationState
import com.renveza.appvoice.engine.Msg

/*
 The island: the always-on-top pill that shows the dictation state and offers what the
 controller can do from it. The pill's bounds go to onPill, which drives hover and
 click-through; everything stays inside islandWindowWidth x islandWindowHeight.
*/

private val PillBg = Color(0xF2161618)
private val ChipBg = Color(0xFF2A2A2E)
/**
 * PillFg is the pill's text colour. On a selected chip the two colours swap: PillFg fills the chip
 * and PillBg becomes its text.
 */
private val PillFg = Color(0xFFF4F4F5)
private val PillDim = Color(0xFFA1A1AA)

/** The refine actions the written text offers (the engine's refine names). */
internal val REFINES = listOf("shorter", "formal", "warm", "english")

/** A dictation at least this long counts toward the AI clean-up offer. */
private const val LONG_WORDS = 12

/** The one-off hint shown on the first recording. */
private const val HINT_RECORDING = "recording"

/** The island mode for a controller state: hidden while paused, small while typing. */
internal fun islandMode(state: DictationState, enabled: Boolean, typing: Boolean, hovered: Boolean): IslandMode =
    when (state) {
        // Idle is the only state whose mode depends on the flags, and a disabled app is checked
        // first. So Idle, disabled and hovered gives Hidden. Idle, enabled, typing and not hovered
        // gives Mini. Hovering a Mini pill lifts it to Idle, so its start chips appear.
        DictationState.Idle -> when {
            !enabled -> IslandMode.Hidden
            typing && !hovered -> IslandMode.Mini
            else -> IslandMode.Idle
        }
        is DictationState.Recording -> IslandMode.Recording
        is DictationState.Processing -> IslandMode.Processing
        is DictationState.Success -> IslandMode.Success
        // UndoOffer and Written are separate modes, but IslandBody draws them with the same undo,
        // edit and refine rows.
        DictationState.UndoOffer -> IslandMode.Undo
        DictationState.Written -> IslandMode.Written
        is DictationState.Error -> IslandMode.Error
        is DictationState.Learn -> IslandMode.Learn
        is DictationState.Offer -> IslandMode.Card
    }

/** A card's buttons: its primary action, the words as a message when it holds them, and close. */
internal fun cardActions(card: Card): List<Card.Action> =
    listOfNotNull(card.primary, Card.Action.AsMessage.takeIf { card.spoken != null }, Card.Action.Close).distinct()

/**
 * Collecting state and prefs as Compose state makes every controller transition or settings change
 * recompose the pill. The mode is derived again on each recomposition and never stored.
 */
@Composable
fun Island(controller: DictationController, hovered: Boolean, typing: Boolean, onPill: (Rect) -> Unit) {
    val state by controller.state.collectAsState()
    val prefs by DesktopSettings.prefs.collectAsState()
    val mode = islandMode(state, prefs.enabled, typing, hovered)
    var extras by remember { mutableStateOf(Extras()) }
    // The effect restarts on each new state value. A Recording replaces extras as a whole, so any
    // offer left from before is dropped. Idle clears everything. Other states leave extras alone,
    // so an offer set on Success stays visible through the UndoOffer that follows. The effect
    // reads prefs as they are when it runs.
    LaunchedEffect(state) {
        when (val s = state) {
            // The hint is shown on the first recording only.
            is DictationState.Recording -> extras = Extras(
                hint = if (DesktopSettings.hintCount(HINT_RECORDING) > 0) null
                else tr("island_hint_recording").also { DesktopSettings.countHint(HINT_RECORDING) },
            )
            // Long dictations without clean-up count toward the clean-up offer.
            is DictationState.Success -> if (s.label == Msg.Inserted && !prefs.polishEnabled &&
                controller.lastDictationWords >= LONG_WORDS && DesktopSettings.polishOfferDue()
            ) extras = extras.copy(offer = true)
            DictationState.Idle -> extras = Extras()
            else -> Unit
        }
    }
    // Hidden returns before any layout. SideEffect reports an empty rect after every such
    // composition, so the caller never keeps the bounds of a pill that is gone.
    if (mode == IslandMode.Hidden) {
        // No pill: nothing can be hovered, so the whole window stays click-through.
        SideEffect { onPill(Rect.Zero) }
        return
    }
    // Strings.hebrew is a plain field, not observed state, so a language switch flips the
    // direction only when something else recomposes the island.
    val direction = if (Strings.hebrew) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalTextStyle provides TextStyle(color = PillFg, fontSize = 13.sp, fontFamily = plexSans),
    ) {
        // The Box matches the window exactly and pins the pill to the top centre. All growth of
        // the pill therefore goes downward and sideways inside the window.
        Box(Modifier.size(islandWindowWidth, islandWindowHeight), contentAlignment = Alignment.TopCenter) {
            // Modifier order matters here. The 6 dp top gap comes before onGloballyPositioned, so
            // it is not part of the reported pill bounds. widthIn leaves 8 dp on each side of the
            // 400 dp window. Because clip and background sit before animateContentSize, the dark
            // fill follows the animated size. Only a resting pill (Idle or Mini) that is not
            // hovered is drawn at 55% opacity.
            Column(
                Modifier.padding(top = 6.dp)
                    .widthIn(max = islandWindowWidth - 16.dp)
                    .onGloballyPositioned { onPill(it.boundsInWindow()) }
                    .alpha(if ((mode == IslandMode.Idle || mode == IslandMode.Mini) && !hovered) 0.55f else 1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(PillBg)
                    .animateContentSize()
                    .padding(horizontal = if (mode == IslandMode.Mini) 8.dp else 12.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                IslandBody(controller, state, mode, hovered)
                // The clean-up offer shows only in Success or Undo mode. Either answer records the
                // choice in the settings and hides the row for the rest of this dictation.
                if (extras.offer && (mode == IslandMode.Success || mode == IslandMode.Undo)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("island_offer_polish"), color = PillDim, fontSize = 12.sp)
                        Chip(tr("island_yes")) { DesktopSettings.answerStyle(true); extras = extras.copy(offer = false) }
                        Chip(tr("island_no")) { DesktopSettings.answerStyle(false); extras = extras.copy(offer = false) }
                    }
                }
                // The hint is set only when a Recording state arrives, and it is shown only while
                // the mode is still Recording.
                if (mode == IslandMode.Recording) extras.hint?.let { Text(it, color = PillDim, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Each cast below is sound because islandMode gives that mode only for that state type, and mode
 * and state come from the same composition. Hidden never reaches here from Island, which returns
 * first.
 */
@Composable
private fun IslandBody(controller: DictationController, state: DictationState, mode: IslandMode, hovered: Boolean) {
    when (mode) {
        IslandMode.Hidden -> Unit
        IslandMode.Mini -> YVoiceMark(10.dp, spread = { 0f })
        // Resting: the mark; hovered, the starts the controller offers.
        IslandMode.Idle -> if (!hovered) YVoiceMark(18.dp, spread = { 0f }) else Row {
            Chip(tr("island_dictate"), onClick = controller::toggle)
            Chip(tr("island_assistant")) { controller.startAssistant() }
            Chip(tr("island_english"), onClick = controller::startEnglish)
            Chip(tr("island_write"), onClick = controller::startWrite)
            Chip(tr("island_fix"), onClick = controller::fixText)
        }
        IslandMode.Recording -> Recording(controller)
        // Processing shows the mark at a fixed spread of 0.6. When the state carries an ask, its
        // text is shown beside the mark, looked up through tr by its key.
        IslandMode.Processing -> Row(verticalAlignment = Alignment.CenterVertically) {
            YVoiceMark(18.dp, spread = { 0.6f })
            (state as DictationState.Processing).ask?.let {
                Spacer(Modifier.width(8.dp))
                Text(tr(it.key))
            }
        }
        IslandMode.Success -> Text(tr((state as DictationState.Success).label.key))
        // The refine chips use the labels island_refine_shorter, island_refine_formal and so on,
        // and each passes its engine name, such as "shorter", to the one TransformReference built
        // for this composition.
        IslandMode.Undo, IslandMode.Written -> {
            Row {
                Chip(tr("island_undo"), onClick = controller::undoAny)
                Chip(tr("island_edit_voice"), onClick = EditByVoiceReference(controller))
                Chip("✕", onClick = controller::dismiss)
            }
            val refine = TransformReference(controller)
            Row { REFINES.forEach { a -> Chip(tr("island_refine_$a")) { refine(a) } } }
        }
        IslandMode.Learn -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("island_learn"), color = PillDim)
            Spacer(Modifier.width(6.dp))
            Text((state as DictationState.Learn).word, fontWeight = FontWeight.SemiBold)
            Chip(tr("island_learn_add"), onClick = controller::acceptLearn)
            Chip(tr("island_learn_no"), onClick = controller::declineLearn)
        }
        IslandMode.Card -> CardBody(controller, (state as DictationState.Offer).card)
        // The error message is shown as the state holds it, without a string lookup, and is cut to
        // three lines. Retry appears only for a retryable error. Dismiss is always there.
        IslandMode.Error -> {
            val e = state as DictationState.Error
            Text(e.message, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Row {
                if (e.retryable) Chip(tr("island_retry"), onClick = controller::retry)
                Chip(tr("island_dismiss"), onClick = controller::dismiss)
            }
        }
    }
}

/**
 * The meter is remembered, so the level and time written by the collector survive recompositions.
 * The effect is keyed on the controller, so t0 is taken once when Recording enters the
 * composition. A reading 1.5 s later sets time to 1.5.
 */
@Composable
private fun Recording(controller: DictationController) {
    val meter = remember { VoiceMeter() }
    // Each level reading also moves the dance's clock, so the bars move while there is sound.
    LaunchedEffect(controller) {
        val t0 = System.nanoTime()
        controller.level.collect { meter.level = it; meter.time = (System.nanoTime() - t0) / 1e9f }
    }
    val silence by controller.silence.collectAsState()
    val english by controller.english.collectAsState()
    val write by controller.write.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        YVoiceMark(22.dp, level = { meter.level }, time = { meter.time })
        Spacer(Modifier.width(8.dp))
        // The English and Write chips show as selected while their controller flags are on, and
        // tapping one flips that flag during the recording.
        Chip(tr("island_english"), selected = english, onClick = controller::toggleEnglish)
        Chip(tr("island_write"), selected = write, onClick = controller::toggleWrite)
        Chip(tr("island_stop"), onClick = controller::stop)
        Chip(tr("island_cancel"), onClick = controller::cancel)
    }
    // The silence countdown: what is left before silence stops the recording.
    if (silence > 0f) {
        LinearProgressIndicator(
            progress = { 1f - silence }, modifier = Modifier.width(140.dp).height(2.dp),
            color = PillFg, trackColor = ChipBg,
        )
    }
    // liveNotice is read directly, not collected. A change to it shows up only when this
    // composable recomposes for another reason, such as a new silence or flag value.
    controller.liveNotice?.let { Text(tr(it.key), color = PillDim, fontSize = 12.sp) }
}

/**
 * Only Answer cards get the hopping assistant mark. A card with blank text falls back to its
 * reminder's title, and shows nothing when there is no reminder either. The reminder's start time
 * and each task title follow, and each task title is cut to one line.
 */
@Composable
private fun CardBody(controller: DictationController, card: Card) {
    Row(verticalAlignment = Alignment.Top) {
        if (card.kind == Card.Kind.Answer) {
            AssistantMarkHop(20.dp, tr("island_answer"))
            Spacer(Modifier.width(8.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val reminder = card.reminder
            val text = card.text.ifBlank { reminder?.title.orEmpty() }
            if (text.isNotBlank()) Text(text, maxLines = 6, overflow = TextOverflow.Ellipsis)
            reminder?.let { Text(whenText(it.startTime), color = PillDim, fontSize = 12.sp) }
            card.tasks.forEach { Text("• " + it.title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
    // cardActions lists the primary action, then AsMessage when the card holds spoken words, then
    // Close. distinct drops repeats, so a card whose primary is Close gets a single Close button.
    // Labels come from island_card_ plus the lowercased action name, for example
    // island_card_close.
    val act = CardActionReference(controller)
    Row { cardActions(card).forEach { a -> Chip(tr("island_card_" + a.name.lowercase())) { act(a) } } }
}

/** A small pill button; [selected] shows a toggle that is on. */
@Composable
private fun Chip(label: String, selected: Boolean = false, onClick: () -> Unit) {
    // Modifier order matters here. The outer 2 dp padding spaces the chips apart. clickable sits
    // inside the 50% (capsule) clip, so its ripple stays rounded. The inner padding lies within
    // the clickable area, so the whole capsule takes the tap.
    Text(
        label,
        color = if (selected) PillBg else PillFg,
        fontSize = 12.sp,
        maxLines = 1,
        modifier = Modifier.padding(2.dp)
            .clip(RoundedCornerShape(50))
            .background(if (selected) PillFg else ChipBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}
