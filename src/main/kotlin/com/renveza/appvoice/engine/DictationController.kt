package com.renveza.appvoice.engine

import com.renveza.appvoice.data.Stats
import com.renveza.appvoice.data.Style
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * The whole dictation pipeline, platform-free: record -> pause/silence handling -> transcribe ->
 * optional English translation / polish -> insert (live target or host field) -> offer-learn on
 * corrections, plus the Voice Write / refine-chain flows. Platform concerns sit behind
 * [DictationPlatform] (recorder factory, mic check, Pro screen) and [DictationHost] (field I/O).
 */
class DictationController(
    internal val platform: DictationPlatform,
    internal val scope: CoroutineScope,
    internal val host: DictationHost,
) {
    /** Non-live recorder. Private: only this controller picks the capture path. */
    private val recorder: AudioCapture = platform.newRecorder()

    /** Live-mode recorder (PCM). */
    /** The live-mode PCM recorder. */
    internal val pcm = PcmRecorder(platform.cacheDir, PcmSourceFactory(platform))

    private var job: Job? = null
    private var dismissJob: Job? = null
    /** A take whose transcription failed - held so Retry can re-send the same audio, not re-record. */
    private var pending: Pair<File, FieldContext?>? = null
    /** Field context captured when recording starts. */
    private var fieldContext: FieldContext? = null

    /** The undo action of the last successful insert or fix. */
    /** Undoes the last insert or edit. */
    internal var undo: (() -> Boolean)? = null

    // Live mode: live != null ⇒ this dictation is streaming live.
    /** Live mode: the in-flight streaming transcriber for the current take, else null. */
    internal var live: LiveTranscriber? = null
    /** Live mode: the target the current take streams into. */
    internal var liveTarget: LiveTarget? = null
    /** Live mode: the job that applies caption updates onto the target. */
    internal var liveUpdates: Job? = null

    internal val _state = MutableStateFlow<DictationState>(DictationState.Idle)
    val state: StateFlow<DictationState> = _state.asStateFlow()

    private val _level = MutableStateFlow(0f)
    /** Live input level 0..1 (mic amplitude) while recording. */
    val level = _level.asStateFlow()

    private val _silence = MutableStateFlow(0f)
    /** The silence countdown during recording - 0 = fine, rising to 1 = about to auto-stop.
     *  Stays 0 when silence auto-stop is off. */
    val silence = _silence.asStateFlow()

    private val _english = MutableStateFlow(false)
    /** English: the dictation is translated into English before delivery. */
    val english = _english.asStateFlow()

    private val _write = MutableStateFlow(false)
    /** Whether the current take is a Voice Write instruction. */
    val write = _write.asStateFlow()

    /** How long the undo offer stays up after a success. */
    private var undoWindowMs = UNDO_WINDOW_MS

    /** True while the current recording goes to the assistant instead of the field. */
    var assistant: Boolean = false
        private set

    /** The current Voice Write result and its refine chain. */
    /** The written text and its undo handles while refine actions are offered.
     *  Its [WriteSession.undos] holds one entry per applied action, newest LAST. */
    private var writeSession: WriteSession? = null

    /** Millis from the start of the recording to its stop, for the stats. */
    private var lastSpeakingMs = 0L

    /** Why live mode was skipped, for the overlay to show; null when it wasn't. */
    var liveNotice: Msg? = null
        internal set

    /** clock() when the recording stopped, for the timing log. 0 = not stopped. */
    private var stoppedAt = 0L

    /** clock() when the transcript landed, for the timing log. */
    private var transcribedAt = 0L

    /** The live session currently recording; null when idle/batch. */
    /** This recording's live grant; released with the seconds used. */
    internal var liveGrant: Cloud.LiveGrant? = null

    /** Per-take auto-stop on silence. */
    /** Whether silence stops the recording on its own. */
    private var autoStop = true

    /** Words in the last delivered dictation. */
    var lastDictationWords = 0
        private set

    // Repetition learning — after an insertion the field is watched for a
    // correction, which may be offered as a keyword.
    /** Watches a fresh insert for a correction worth offering to learn. */
    private var learnJob: Job? = null

    internal val settings: EngineSettings get() = Engine.settings

    // ---- entry points -------------------------------------------------------------------

    /** Switch the running take between Voice Write and plain dictation. */
    fun toggleWrite() {
        // Write mode can be flipped only while recording. finish() reads it when the transcript
        // lands.
        if (_state.value !is DictationState.Recording) return
        _write.value = !_write.value
    }

    // ---- write from the keyboard ----

    /** Start a Voice Write take: the dictation is an instruction for writing, not text to insert. */
    /** Start a recording in write mode. */
    fun startWrite() {
        if (isBusy) return
        start(write = true)
    }

    fun setLongUndo(on: Boolean) {
        undoWindowMs = if (on) LONG_UNDO_WINDOW_MS else UNDO_WINDOW_MS
    }

    /** Edit the text just inserted or written by speaking to the assistant. */
    fun editByVoice() {
        // Voice edits need text that was just inserted or written, which is present in these two
        // states.
        if (_state.value != DictationState.UndoOffer && _state.value != DictationState.Written) return
        settings.markTried("voicefix")
        startAssistant()
    }

    /** Start a recording whose text goes to the assistant. */
    fun startAssistant(autoStop: Boolean = true) {
        if (isBusy) return
        start(autoStop = autoStop)
        // Only an actually started recording counts as an assistant one.
        assistant = _state.value is DictationState.Recording || job?.isActive == true
    }

    /** Start a recording that is translated to English. */
    fun startEnglish() {
        if (isBusy) return
        if (!Ai.has(Feature.English)) {
            platform.openPro(Feature.English)
            return
        }
        start(english = true)
    }

    /** Apply a refine action to the text just written or inserted. */
    fun transform(action: String) {
        when (_state.value) {
            DictationState.Written -> refine(action)
            DictationState.UndoOffer -> {
                // For UndoOffer, the English action is gated here; in Written it goes straight to
                // refine().
                if (action == "english" && !Ai.has(Feature.English)) {
                    platform.openPro(Feature.English)
                    return
                }
                undo = null
                // An inserted dictation becomes a write session with empty text and no undos. The
                // insert's undo is dropped here, so refines apply to the field as it is now.
                writeSession = WriteSession("", ArrayList())
                refine(action)
            }
            else -> {}
        }
    }

    fun undoAny() {
        if (_state.value == DictationState.Written) undoWrite() else undoLast()
    }

    /** Switch English translation for the running take (Pro feature). */
    /** Flip to translating in the middle of a recording. */
    fun toggleEnglish() {
        if (_state.value !is DictationState.Recording) return
        if (!Ai.has(Feature.English)) {
            platform.openPro(Feature.English)
            return
        }
        _english.value = !_english.value
        if (_english.value) settings.markTried("en")
        // Remember the choice for this app.
        fieldContext?.appPackage?.let { settings.setEnglishIn(it, _english.value) }
    }

    // ---- core flow ----

    val isBusy: Boolean get() = _state.value is DictationState.Recording || _state.value is DictationState.Processing

    /** The hotkey. While processing it does nothing. */
    fun toggle() {
        when (val s = _state.value) {
            is DictationState.Recording -> stop()
            is DictationState.Processing -> {} // busy — ignore
            is DictationState.Learn -> acceptLearn() // the hotkey says yes
            is DictationState.Offer -> {
                // With no primary action, the key closes the card.
                if (s.card.primary == null) cardAction(Card.Action.Close)
            }
            is DictationState.Error -> if (s.retryable) retry() else start()
            else -> start()
        }
    }

    /** Turn silence auto-stop on for the current take. */
    /** Let silence stop the recording that is already running. */
    fun handsFree() {
        autoStop = true
    }

    /** [write] = this take is a Voice Write instruction. [autoStop] = false ignores pauses. */
    fun start(write: Boolean = false, autoStop: Boolean = true, english: Boolean = false) {
        // Any pending correction watch ends when a new recording is requested, even if it is
        // refused.
        // Any correction watch is cancelled before the busy check, so even a start that is
        // rejected stops learning from the previous insert.
        learnJob?.cancel()
        if (isBusy) return
        // Failures here happen before any state is reset, so a previous undo or pending retry
        // survives a refused start.
        if (!Ai.ready) return fail(Msg.NoKey)
        if (!platform.micAllowed()) return fail(Msg.NoMicPermission)
        // Starting a new take discards any audio held for Retry.
        dropPending()
        undo = null
        _english.value = english
        _write.value = write
        assistant = false
        liveNotice = null
        stoppedAt = 0L
        this.autoStop = autoStop
        writeSession = null
        dismissJob?.cancel()
        // The field is captured before the English check and the prompt, which both read
        // fieldContext.
        // Capture the field now, while the source app is still in front.
        fieldContext = host.captureField()
        // Apps marked for English start in English.
        if (!english && !write && Ai.has(Feature.English) && fieldContext?.appPackage?.let(settings::englishIn) == true) {
            _english.value = true
        }
        // The old job is cancelled only after the busy check, so it can only be a finished-flow
        // timer such as confirm() or offerRefine().
        job?.cancel()

        // Live mode falls back to batch when the plan lacks it. The notice is shown only once the
        // account is loaded, so an unloaded account is not reported as lacking the plan.
        if (!write && settings.liveMode && !Ai.has(Feature.Live)) {
            Engine.log(
                "live: not in this plan (account ${if (Cloud.account.value == null) "not loaded" else "loaded"}), regular dictation",
                null)
            if (Cloud.account.value != null) liveNotice = Msg.LiveNotInPlan
        }

        // Live mode streams the dictation; write mode always records a file.
        // Voice Write takes always use the batch path.
        if (!write && settings.liveMode && Ai.has(Feature.Live)) {
            startLive()
        } else {
            startBatch()
        }
    }

    /** Record to a file that is transcribed in one request when it stops. */
    internal fun startBatch() {
        // Warm up the connection while recording.
        Ai.warmUp()
        job = scope.launch {
            // afterRecording() must pair with beforeRecording(), including when the mic fails to
            // start.
            platform.beforeRecording()
            try {
                recorder.start()
            } catch (t: Throwable) {
                platform.afterRecording()
                fail(Msg.MicUnavailable)
                return@launch
            }
            val startedAt = Engine.clock()
            _state.value = DictationState.Recording(startedAt)
            monitorLevels(startedAt, CaptureLevel(recorder), recorder.maxDurationMs, null)
        }
    }

    /** Live-mode take: streaming transcription, run by its own job. */
    private fun startLive() {
        val prompt = promptFor(fieldContext)
        job = scope.launch(block = DictationControllerStartLiveClosure(prompt, this))
    }

    /** Shared level/silence/max-duration loop. [onPause] fires once per pause after speech. */
    internal suspend fun monitorLevels(
        startedAt: Long,
        level: () -> Float,
        maxMs: Int,
        onPause: (() -> Unit)?,
    ) {
        var heard = false
        var speaking = startedAt
        var speaking2 = false
        var ambient = -1f
        // The loop also ends as soon as anything moves the state away from Recording, for example
        // stop(), cancel() or a failure.
        // The loop also ends as soon as the state leaves Recording, for example when stop() or
        // cancel() runs from outside. It polls every 50 ms.
        while (scope.isActive && _state.value is DictationState.Recording) {
            val now = level()
            _level.value = now
            val t = Engine.clock()

            // The floor drops fast and rises slowly with the room's noise.
            ambient = if (ambient < 0f) now else if (now < ambient) ambient + (now - ambient) * 0.5f else ambient + (now - ambient) * NOISE_RISE
            // Speech must clear the noise floor plus NOISE_MARGIN, but the bar never drops below
            // SPEECH_LEVEL or rises above MAX_SPEECH_LEVEL. For example, a floor of 0.10 gives a
            // bar of 0.26, a quiet floor of 0.02 gives 0.22, and a loud floor of 0.80 is capped at
            // 0.85.
            if (now > max(SPEECH_LEVEL, min(ambient + NOISE_MARGIN, MAX_SPEECH_LEVEL))) {
                // speaking2 re-arms the one-shot pause report every time speech is heard again.
                heard = true; speaking = t; speaking2 = true
            }

            // A pause after speech is reported once.
            if (onPause != null && speaking2 && t - speaking > PAUSE_COMMIT_MS) {
                speaking2 = false
                onPause()
            }

            // How close to the auto-stop; the grace window keeps a short pause
            // from showing it.
            // Read each tick so a settings change applies mid-take; 0 disables silence auto-stop,
            // and so does a take without auto-stop.
            val silence = if (autoStop) settings.silenceStopSec * 1000L else 0L
            // The grace window is capped at half the silence timeout, so a short timeout still
            // shows progress. For example, silenceStopSec = 2 gives 2000 ms of silence with 1000
            // ms of grace, and 1500 ms after the last speech the bar reads (1500-1000)/(2000-1000)
            // = 0.5. With 4 s, the grace is 1500 ms and the bar fills over the remaining 2500 ms.
            // The countdown starts only after a short grace, so brief thinking pauses don't show it.
            // Nothing is counted before any speech.
            val grace = minOf(SILENCE_GRACE_MS, silence / 2)
            _silence.value = if (silence <= 0 || !heard) 0f else {
                ((t - speaking - grace).toFloat() / (silence - grace)).coerceIn(0f, 1f)
            }

            // The duration cap applies even when auto-stop is off.
            // The max-duration check comes first and always applies, even when auto-stop is off.
            if (t - startedAt >= maxMs) {
                stop()
                break
            }
            if (silence > 0 && heard && t - speaking > silence) {
                stop()
                break
            }
            // Without any speech, the recording is cancelled after NO_SPEECH_CANCEL_MS (9 s)
            // rather than transcribed. cancel() resets the state to Idle before fail() shows the
            // error.
            // This branch calls cancel() and then fail(). cancel() resets the state to Idle,
            // and fail() must come after it, otherwise the error state would be overwritten.
            if (silence > 0 && !heard && t - startedAt > NO_SPEECH_CANCEL_MS) {
                cancel()
                fail(Msg.NoSpeechHeard)
                break
            }
            delay(50L)
        }
    }

    /** Stop recording and process the take. */
    /** Stop and transcribe. */
    fun stop() {
        // Only a Recording state can be stopped, so repeated calls are ignored.
        val recording = _state.value as? DictationState.Recording ?: return

        // A live session finishes its stream instead of transcribing a file.
        // A live take is handled by stopLive, which also owns pcm. The batch recorder is never
        // stopped on this path.
        if (live != null) { stopLive(recording); return }

        val file = recorder.stop()
        stoppedAt = Engine.clock()
        lastSpeakingMs = stoppedAt - recording.startedAt
        platform.afterRecording()
        _level.value = 0f
        _silence.value = 0f

        // Anything shorter than MIN_DURATION_MS (450 ms) is treated as an accidental tap and
        // silently dropped.
        // A take shorter than MIN_DURATION_MS (450 ms) counts as an accidental tap: its audio is
        // deleted and the state goes straight back to Idle, with no error shown.
        if (file == null || Engine.clock() - recording.startedAt < MIN_DURATION_MS) {
            file?.delete()
            _state.value = DictationState.Idle
            return
        }
        process(file, fieldContext)
    }

    /** End a live take: finish the stream, fall back to transcribing the recorded audio when the
     *  stream yielded nothing, then deliver. */
    /** Finish a live session: take the stream's text, or transcribe the
     *  recorded audio when the stream gave nothing back. */
    private fun stopLive(rec: DictationState.Recording) {
        val transcriber = live ?: return
        val target = liveTarget
        // live and liveTarget are cleared first, so a second stop() or a cancel() cannot close
        // this session again.
        // live and liveTarget are cleared before anything suspends. A second stop() call, or a
        // cancel(), then sees no live take and does not close the transcriber twice or abort the
        // target twice.
        live = null
        liveTarget = null
        // The recorded audio, the fallback if the stream fails.
        val file = pcm.stop()
        stoppedAt = Engine.clock()
        lastSpeakingMs = stoppedAt - rec.startedAt
        platform.afterRecording()
        _level.value = 0f
        _silence.value = 0f

        // Recordings that are too short are discarded whole: the stream is closed, the live span
        // is removed and the grant is released with 0 seconds used.
        if (file == null || Engine.clock() - rec.startedAt < MIN_DURATION_MS) {
            liveUpdates?.cancel()
            transcriber.close()
            target?.abort()
            file?.delete()
            releaseLiveGrant(0)
            _state.value = DictationState.Idle
            return
        }
        val ctx = fieldContext
        job?.cancel()
        job = scope.launch {
            _state.value = DictationState.Processing(false, live = true)
            // Read before finish(), since releaseLiveGrant() clears liveGrant.
            val cloud = liveGrant != null
            val streamed = transcriber.finish()
            // The grant is released before any fallback upload, billed by the recorded length in
            // whole seconds (for example, 3900 ms counts as 3).
            // Close the live session with the spoken duration.
            releaseLiveGrant((lastSpeakingMs / 1000).toInt())
            liveUpdates?.cancel()
            // A null from finish() means the stream produced nothing, and the same recording is
            // then transcribed as a batch.
            val text = streamed ?: run {
                // No streamed result: transcribe the recorded audio instead.
                Engine.log("live: the stream failed (${if (cloud) "cloud" else "own key"}), sent the recording instead", null)
                _state.value = DictationState.Processing(false)
                try {
                    Ai.transcribe(file, promptFor(ctx), keywords(), lastSpeakingMs)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    target?.abort()
                    // The file is not deleted here, so retry() can resend it.
                    // The file is kept, not deleted, so retry() can re-send the same audio. It is
                    // deleted only by dropPending or after a later successful transcription.
                    pending = file to ctx     // kept for a retry
                    fail(Ai.friendlyError(t), retryable = true)
                    return@launch
                }
            }
            transcribedAt = Engine.clock()
            file.delete()
            if (text.isBlank()) { target?.abort(); fail(Msg.NoSpeech); return@launch }
            finish(text, target)
        }
    }

    /** Re-send the held take whose transcription failed. */
    /** Re-run the last attempt after a failure — no re-recording. */
    fun retry() {
        // A retry consumes the pending audio; process() will set it again if this attempt fails
        // too.
        val (file, ctx) = pending ?: return
        pending = null
        process(file, ctx)
    }

    private fun process(file: File, ctx: FieldContext?) {
        // A new attempt replaces any running job, and cancelling it triggers the
        // CancellationException branch below.
        job?.cancel()
        dismissJob?.cancel()
        job = scope.launch {
            if (!Ai.ready) return@launch fail(Msg.NoKey)
            _state.value = DictationState.Processing(false)

            // On cancellation the audio is deleted, because nothing will retry it. On other errors
            // it is kept in pending for retry().
            val text = try {
                Ai.transcribe(file, promptFor(ctx), keywords(), lastSpeakingMs)
            } catch (c: CancellationException) {
                // When processing is cancelled, the audio is deleted because no Retry will
                // reference it.
                file.delete()
                throw c
            } catch (t: Throwable) {
                // Keep the audio so the attempt can be retried.
                // Hold the audio for Retry.
                pending = file to ctx
                return@launch fail(Ai.friendlyError(t), retryable = true)
            }
            transcribedAt = Engine.clock()
            file.delete()

            if (text.isBlank()) return@launch fail(Msg.NoSpeech)
            finish(text, null)
        }
    }

    /** Take raw dictation through post-processing (Voice Write / translate / polish) and deliver.
     *  Shared by the batch and live paths; [target] is the live target, null for batch. */
    /** Routes a transcript: assistant, write, reminder, note, voice edit,
     *  translation or a plain insert. */
    private suspend fun finish(text: String, target: LiveTarget?) {
        // Routing order matters: assistant, then write mode, then selection edit, reminders, notes
        // and voice edits (none of these when translating), and only then a plain insert or
        // translation.
        if (assistant) { runAsk(text, target); return }
        // Write mode — the spoken text is an instruction.
        if (_write.value) { writeFor(text, target); return }

        // A selection to edit turns the dictation into an instruction for it.
        // A take over a selection is an edit instruction, not dictation.
        if (!_english.value) {
            host.selectionToEdit()?.let { writeFor(text, target, it); return }
        }

        // Reminders and notes only where the platform can keep them.
        if (!_english.value && platform.canRemind) {
            if (Reminders.isRequest(text)) { offerReminder(text, target); return }
            Notes.noteRequest(text)?.let { offerNote(it, text, target); return }
        }

        // Voice edit — a command that fails to apply falls through to a plain insert.
        if (!_english.value && VoiceEdit.parse(text)?.let { voiceEdit(it, target) } == true) return

        if (!_english.value) {
            val out = polishIfEnabled(text)
            deliver(out, target)
            return
        }

        _state.value = DictationState.Processing(true, live = target != null, translating = true)
        // Any translation error is swallowed here, and the original text is inserted with the
        // StayedHebrew label.
        val english = runCatching { Ai.rewrite(Cloud.Rewrite.Translate, text, keywords()) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A failed or empty translation inserts the original text.
        // A failed or empty translation falls back to the plain dictation.
        if (english.isNullOrBlank()) {
            deliver(text, target, label = Msg.StayedHebrew)
            return
        }
        deliver(english, target, translated = true)
    }

    /** Show a reminder card. Text that isn't a clear reminder is inserted as
     *  dictation when [fromField] is set, otherwise it fails. */
    private suspend fun offerReminder(text: String, target: LiveTarget?, fromField: Boolean = true) {
        settings.markTried("remind")
        target?.abort()
        _state.value = DictationState.Processing(true, reminding = true)
        val reminder = try {
            Ai.remind(text)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // Only the remind_limit error is surfaced. Any other failure yields null and falls
            // back to plain dictation or ReminderUnclear.
            if ((t as? CloudException)?.code == "remind_limit") {
                platform.openPro(Feature.Write); return fail(Msg.RemindLimit)
            }
            null
        }
        if (reminder != null) {
            show(Card.of(reminder, if (fromField) text else null))
            return
        }
        if (!fromField) return fail(Msg.ReminderUnclear)
        deliver(polishIfEnabled(text), null)
    }

    /** The assistant: notes, voice edits, or whatever action the agent returns. */
    private suspend fun runAsk(text: String, target: LiveTarget?) {
        target?.abort()
        Notes.noteRequest(text)?.let {
            keepNote(it)
            return
        }
        val field = host.beginFix()
        val current = field?.text
        // With text in the field, a voice-edit command applies to it directly.
        if (!current.isNullOrBlank()) {
            VoiceEdit.parse(text)?.let { if (voiceEdit(it, null)) return }
        }
        _state.value = DictationState.Processing(true, ask = AskHint.of(text, field != null))
        // An empty field is a reply: the conversation gives the context.
        val chat = if (field != null && current.isNullOrBlank()) host.readConversation() else null
        val memory = if (!Notes.looksLikeQuestion(text)) emptyList() else platform.notesFor(text)
        val actions = try {
            Ai.agent(text, current, appLabel(), chat, memory, _english.value)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            if ((t as? CloudException)?.code == "remind_limit") {
                platform.openPro(Feature.Write)
                fail(Msg.RemindLimit)
                return
            }
            writeFailed(t)
            return
        }
        // Only the first action the agent returns is acted on.
        when (val a = actions.first()) {
            is AgentAction.Write -> applyWrite(a.text, field)
            is AgentAction.Remind -> show(Card.of(a.reminder))
            is AgentAction.Note -> keepNote(a.text)
            is AgentAction.Answer -> show(Card(kind = Card.Kind.Answer, text = a.text, found = a.found), ANSWER_MS)
            is AgentAction.Tasks -> show(Card(kind = Card.Kind.Tasks, tasks = a.tasks))
            AgentAction.Unknown -> fail(Msg.AssistUnclear)
        }
    }

    /** Save a note and show that it was kept. */
    private fun keepNote(note: String) {
        if (!platform.saveNote(note)) return fail(Msg.NoteFailed)
        show(Card(kind = Card.Kind.NoteKept, text = note), ANSWER_MS)
    }

    /** Show a card that is dismissed after [ms]. */
    private fun show(card: Card, ms: Long = REMINDER_OFFER_MS) {
        val offer = DictationState.Offer(card)
        _state.value = offer
        dismissJob?.cancel()
        dismissJob = scope.launch(block = DictationControllerShowClosure(ms, this, offer))
    }

    /** Offer to save a spoken note, or to insert the words instead. */
    internal suspend fun offerNote(note: String, spoken: String, target: LiveTarget?) {
        settings.markTried("note")
        target?.abort()
        show(Card(kind = Card.Kind.Note, text = note, spoken = spoken))
    }

    /** A card button was pressed. */
    fun cardAction(action: Card.Action) {
        val card = (_state.value as? DictationState.Offer)?.card ?: return
        // The card's auto-dismiss timer is stopped before acting, so it can't close the result of
        // the action.
        dismissJob?.cancel()
        when (action) {
            Card.Action.Create, Card.Action.OpenCalendar -> {
                val reminder = card.reminder ?: return
                val event = reminder.kind == Reminder.Kind.Event
                val ok = runCatching {
                    if (event) platform.openCalendar(reminder) else platform.addReminder(reminder)
                }.getOrDefault(false)
                if (!ok) return fail(if (event) Msg.CalendarFailed else Msg.ReminderFailed)
                job?.cancel()
                job = scope.launch {
                    confirm(
                        DictationState.Success(if (event) Msg.EventOpened else Msg.ReminderSet),
                        undoAction = null)
                }
            }
            Card.Action.AddAll -> {
                val ok = runCatching { platform.addTasks(card.tasks) }.getOrDefault(false)
                if (!ok) return fail(Msg.TasksFailed)
                job?.cancel()
                job = scope.launch { confirm(DictationState.Success(Msg.TasksAdded), undoAction = null) }
            }
            Card.Action.Keep -> keepNote(card.text)
            Card.Action.AsMessage -> {
                val spoken = card.spoken ?: return
                job?.cancel()
                job = scope.launch { deliver(polishIfEnabled(spoken), null) }
            }
            // Close is the only action that returns to Idle directly; the others end in a
            // confirmation or an error.
            Card.Action.Close -> _state.value = DictationState.Idle
        }
    }

    /** Apply a voice edit to the focused field, with the undo window. Returns
     *  false when it can't be applied, so the words are inserted instead. */
    private suspend fun voiceEdit(command: VoiceEdit.Command, target: LiveTarget?): Boolean {
        // An edit must not overwrite the live preview.
        target?.abort()

        val field = host.beginFix()
        // Blank or missing field text yields no result, so the edit reports false and the words
        // get inserted instead.
        val result = field?.text?.takeIf { it.isNotBlank() }?.let { VoiceEdit.apply(command, it) }
        if (field == null || result !is VoiceEdit.Text) return false
        // Once the command has parsed against the field, a refused replace still counts as handled
        // (true). It shows NotEditable instead of inserting the spoken command as text.
        val applied = field.replace(result.text) ?: run {
            fail(Msg.NotEditable)
            return true
        }
        confirm(DictationState.Success(Msg.Fixed), applied.undo)
        return true
    }

    /** Polish takes of at least [POLISH_MIN_WORDS] words when enabled; on failure the text stays as is. */
    /** Polish the transcript when the setting is on and it is long enough.
     *  Short / off / failed → the transcript as-is. */
    private suspend fun polishIfEnabled(text: String): String {
        // For example, with POLISH_MIN_WORDS = 4, "send it now" (3 words) is returned unpolished.
        // Words are counted by splitting on whitespace. Leading whitespace adds an empty token, so
        // " a b c" counts as 4.
        if (!settings.polishEnabled || text.split(Regex("\\s+")).size < POLISH_MIN_WORDS) return text
        _state.value = DictationState.Processing(true)
        return try {
            Ai.rewrite(Cloud.Rewrite.Polish, text, keywords())
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
            text // a polish failure never costs the dictation
        }
    }

    /**
     * History -> insert -> watch. The transcript is added to History before the field insert.
     */
    /** Insert (or hand off to the clipboard) — one place for every route. */
    internal suspend fun deliver(text: String, target: LiveTarget?, translated: Boolean = false, label: Msg? = null) {
        logTiming()
        // Splitting on whitespace can leave a leading empty token; counting only non-blank tokens
        // keeps "  hi there" at 2 words.
        lastDictationWords = text.split(Regex("\\s+")).count { it.isNotBlank() }
        settings.addHistory(text)
        Stats.record(text, lastSpeakingMs, translated)

        // Prefer updating the live span in place; otherwise abort it and insert.
        // The live target is tried first. If update() returns false, the target is aborted and
        // the host insert is used instead, so the text is never both streamed and inserted.
        val outcome = if (target != null && target.update(text)) {
            InsertOutcome.Inserted(target.undo)
        } else {
            target?.abort()
            host.insert(text)
        }
        when (outcome) {
            is InsertOutcome.Inserted -> {
                // Watch the field, so a correction afterwards can teach.
                watchForCorrections(text)
                val ok = label ?: if (translated) Msg.Translated else Msg.Inserted
                confirm(DictationState.Success(ok), outcome.undo)
            }
            // A clipboard hand-off is shown through the error card, so it gets no undo.
            // If the insert falls back to the clipboard, this is shown as an error state with the
            // Copied message, and no correction watch starts.
            InsertOutcome.CopiedToClipboard -> fail(Msg.Copied)
        }
    }

    /** Log how long it took from stop to text, and how much of it was polish. */
    private fun logTiming() {
        // stoppedAt is 0 when the delivery did not come from a stopped recording (for example,
        // "AsMessage" from a card). It is reset after logging, so each recording is logged once.
        if (stoppedAt == 0L) return
        val now = Engine.clock()
        // Polish time is reported only when this recording was transcribed (transcribedAt >=
        // stoppedAt) and the gap is at least 100 ms.
        val polish = (now - transcribedAt).takeIf { transcribedAt >= stoppedAt && it >= 100 }
        Engine.log("timing: %.1fs to text (%.1fs recorded)%s".format(
            (now - stoppedAt) / 1000.0, lastSpeakingMs / 1000.0,
            polish?.let { ", of it %.1fs polish".format(it / 1000.0) } ?: ""), null)
        stoppedAt = 0L
    }

    // ---- write from voice ----

    /**
     * The spoken [instruction] shapes the output over a field's text — the
     * [selection] if there is one, else the field being edited.
     */
    private suspend fun writeFor(
        instruction: String,
        target: LiveTarget?,
        selection: FixTarget? = null,
    ) {
        target?.abort()
        _state.value = DictationState.Processing(true, writing = true)
        val field = selection ?: host.beginFix()
        // The conversation is read only when no selection was given.
        val conversation = if (selection != null) null else host.readConversation()
        val out = try {
            // When there is no field, an empty string is sent as the existing text.
            Ai.write(instruction, null, field?.text.orEmpty(), appLabel(), _english.value, conversation)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            return writeFailed(t)
        }
        if (out.isBlank()) return fail(Msg.WriteFailed)
        applyWrite(out, field)
    }

    /** Land a drafted text and offer the refine actions. The shared tail of
     *  [writeFor] and the assistant's drafts. */
    private suspend fun applyWrite(out: String, field: FixTarget?) {
        // With a field, replace in place; otherwise insert.
        val applied = field?.apply(out)
            ?: when (val r = host.insert(out)) {
                is InsertOutcome.Inserted -> r
                InsertOutcome.CopiedToClipboard -> return fail(Msg.Copied)
            }
        settings.addHistory(out)
        Stats.record(out, lastSpeakingMs, false)
        // The session starts with the first draft's undo; each refine appends another.
        writeSession = WriteSession(out, mutableListOf(applied.undo))
        offerRefine()
    }

    /** Refine the written result with an action. */
    /** Refine the current text again — fresh grab first, so in-between edits
     *  survive. Each applied refine adds its undo to the session. */
    fun refine(action: String) {
        val session = writeSession ?: return
        Style.countRefine(action)
        job?.cancel()
        dismissJob?.cancel()
        job = scope.launch {
            _state.value = DictationState.Processing(true, writing = true)
            val target = host.beginFix() ?: return@launch fail(Msg.NotEditable)
            val out = try {
                // Refine the field's current text; the session text backs up an emptied field.
                Ai.write(
                    null, action, target.text.ifBlank { session.text },
                    appLabel(), false)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                return@launch writeFailed(t)
            }
            if (out.isBlank()) return@launch fail(Msg.WriteFailed)
            val applied = target.apply(out) ?: return@launch fail(Msg.NotEditable)
            // Undo handles are appended in order, newest last, which undoWrite relies on.
            session.undos += applied.undo
            session.text = out
            offerRefine()
        }
    }

    /** Undo the whole Voice Write chain - every applied step, newest first - and clear the offer. */
    /** Roll back every applied action, newest first; stops at the first one
     *  that can't be undone. */
    fun undoWrite() {
        val session = writeSession ?: return
        writeSession = null
        job?.cancel()
        // all() short-circuits, so the rollback stops at the first handle that fails or is null,
        // leaving older edits in place.
        // all() stops at the first undo that fails, so older steps stay applied. A null undo
        // counts as a failure.
        val restored = session.undos.asReversed().all { it?.invoke() ?: false }
        if (restored) _state.value = DictationState.Idle
        else fail(Msg.UndoChanged)
    }

    /** Show the "written" state with refine options for a limited time. */
    /** Offer the refine actions for a while, then return to Idle. */
    private suspend fun offerRefine() {
        _state.value = DictationState.Written
        delay(REFINE_WINDOW_MS)
        // Only an untouched Written state is cleared, so a refine started during the window is not
        // cut short.
        if (_state.value == DictationState.Written) {
            _state.value = DictationState.Idle
            writeSession = null
        }
    }

    /** The server's write limit opens the Pro screen; everything else is a generic failure. */
    private fun writeFailed(t: Throwable) {
        val code = (t as? CloudException)?.code
        if (code == "write_limit") {
            platform.openPro(Feature.Write)
            fail(Msg.WriteLimit)
        } else {
            fail(Ai.friendlyError(t))
        }
    }

    private fun appLabel(): String? =
        fieldContext?.appPackage?.let { appName(it) }

    // ---- repetition learning: a correction that sticks taught us a word ----
    // ---- field correction learning ------------------------------------------------------

    /** Watch a fresh insert (text is what landed) for a correction worth learning. */
    private fun watchForCorrections(inserted: String) {
        learnJob?.cancel()
        val start = host.readField() ?: return
        learnJob = scope.launch(block = DictationControllerWatchForCorrectionsClosure(start, this, inserted))
    }

    /** Offer a corrected word as a keyword. */
    /**
     * Offer to add a corrected word to the vocabulary. The offer lapses after [LEARN_OFFER_MS].
     */
    internal fun offerLearn(word: String) {
        val offer = DictationState.Learn(word)
        _state.value = offer
        dismissJob?.cancel()
        dismissJob = scope.launch {
            delay(LEARN_OFFER_MS)
            // The identity check keeps a newer Learn offer from being cleared by an older timer.
            // The check is reference equality against this exact offer, so a newer Learn state for
            // the same word is not cleared by an older timer.
            if (_state.value === offer) _state.value = DictationState.Idle
        }
    }

    /** Add the offered word to the vocabulary. */
    fun acceptLearn() {
        val learn = _state.value as? DictationState.Learn ?: return
        dismissJob?.cancel()
        settings.addKeyword(learn.word, true)
        // Learning never touches the field, so there is nothing to undo.
        job?.cancel()
        job = scope.launch { confirm(DictationState.Success(Msg.LearnAdded), undoAction = null) }
    }

    /** Never offer to learn this word again. */
    fun declineLearn() {
        val learn = _state.value as? DictationState.Learn ?: return
        dismissJob?.cancel()
        settings.declineWord(learn.word)
        _state.value = DictationState.Idle
    }

    // ---- post-success undo --------------------------------------------------------------

    /** Show the success state, then an Undo window when there is something to undo. */
    /**
     * Show success, then, when there is an undo, offer it for [undoWindowMs].
     */
    private suspend fun confirm(success: DictationState.Success, undoAction: (() -> Boolean)?) {
        undo = undoAction
        _state.value = success
        // Stayed-Hebrew needs more reading time; everything else clears fast.
        val lingerMs = if (success.label == Msg.StayedHebrew) 2000L else 700L
        delay(lingerMs)
        // If anything replaced this Success during the linger, that new state owns the screen and
        // the undo is left alone.
        if (_state.value !== success) return

        // A null undo skips the UndoOffer step entirely.
        if (undo == null) {
            _state.value = DictationState.Idle
            undo = null
            return
        }

        _state.value = DictationState.UndoOffer
        delay(undoWindowMs)
        // The undo handle is dropped when the window ends even if another state took over, so a
        // stale undo can't fire later.
        if (_state.value == DictationState.UndoOffer) _state.value = DictationState.Idle
        undo = null
    }

    // ---- fix the field's text ----

    /** Proofread the whole field text and replace it in one undoable step. */
    /** Proofread the field's text and swap it in place, with the undo window. */
    fun fixText() {
        if (isBusy) return
        if (!Ai.ready) return fail(Msg.NoKey)
        if (!Ai.has(Feature.Fix)) {
            platform.openPro(Feature.Fix)
            return
        }
        val target = host.beginFix()
        // This check runs before the job starts, so there is never a Processing state for an empty
        // field.
        if (target == null || target.text.isBlank()) return fail(Msg.NothingToFix)
        settings.markTried("fix")
        undo = null
        job?.cancel()
        dismissJob?.cancel()
        job = scope.launch {
            _state.value = DictationState.Processing(true, fixing = true)
            val fixed = try {
                Ai.rewrite(Cloud.Rewrite.Proofread, target.text)
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                return@launch fail(Msg.FixFailed)
            }
            // A blank result, or one that differs only in surrounding whitespace, is treated as
            // nothing to fix.
            // A blank result, or one that matches apart from surrounding whitespace, is reported
            // as AllGood and leaves the field untouched.
            if (fixed.isBlank() || fixed.trim() == target.text.trim()) {
                return@launch confirm(DictationState.Success(Msg.AllGood), undoAction = null)
            }
            val applied = target.apply(fixed) ?: return@launch fail(Msg.NotEditable)
            confirm(DictationState.Success(Msg.Fixed), applied.undo)
        }
    }

    /** Undo the last insert or fix. */
    /** Undo the last insert/edit. */
    fun undoLast() {
        // Undo is single-use: it is cleared before being invoked.
        val u = undo ?: return
        undo = null
        job?.cancel()
        if (u()) _state.value = DictationState.Idle else fail(Msg.UndoChanged)
    }

    /** User dismiss (X) of a one-shot state: a learn offer, a done state or an error return to idle.
     *  Recording and processing are never dismissed. */
    /** Dismiss the learn offer, the undo bubble or the error card. */
    fun dismiss() {
        when (_state.value) {
            is DictationState.Learn -> {
                dismissJob?.cancel()
                _state.value = DictationState.Idle
            }
            is DictationState.UndoOffer, is DictationState.Success, DictationState.Written -> {
                // Cancelling the job stops a pending confirm() or offerRefine() timer from
                // changing the state later.
                // The job is cancelled so that a pending confirm or offerRefine delay cannot later
                // change state.
                job?.cancel(); undo = null; writeSession = null; _state.value = DictationState.Idle
            }
            is DictationState.Error -> {
                dismissJob?.cancel()
                undo = null
                _state.value = DictationState.Idle
            }
            else -> {}
        }
    }

    internal fun releaseLiveGrant(seconds: Int) {
        val grant = liveGrant ?: return
        liveGrant = null
        // The release runs in its own coroutine, so cancel() and stopLive() don't wait on it.
        scope.launch(block = DictationControllerReleaseLiveGrantClosure(grant, seconds))
    }

    /** Cancel everything and return to idle. */
    fun cancel() {
        job?.cancel()
        // Release the live grant with the seconds recorded so far.
        val elapsedSec = (Engine.clock() - ((_state.value as? DictationState.Recording)?.startedAt ?: Engine.clock())) / 1000
        releaseLiveGrant(elapsedSec.toInt())
        liveUpdates?.cancel(); live?.close(); live = null
        liveTarget?.abort(); liveTarget = null
        pcm.cancel()
        recorder.cancel()
        platform.afterRecording()
        _level.value = 0f
        _silence.value = 0f
        _state.value = DictationState.Idle
    }

    // ---- helpers ------------------------------------------------------------------------

    /** The vocabulary words passed to transcription and rewrites. */
    internal fun keywords(): List<String> = settings.keywordList()

    // Returns null when useContext is off or no field was captured, and transcription then
    // runs without a prompt.
    private fun promptFor(ctx: FieldContext?): String? =
        if (settings.useContext && ctx != null) buildPrompt(ctx) else null

    private fun buildPrompt(ctx: FieldContext): String? {
        val app = ctx.appPackage?.let { appName(it) }
        // Only the last CONTEXT_CHARS (400) characters before the cursor are used, and they are
        // redacted before going into the prompt.
        // Redact the preceding text before it goes into the prompt.
        val before = Redactor.redact(ctx.precedingText.takeLast(CONTEXT_CHARS)).trim()
        // With neither an app name nor preceding text, no prompt is sent at all.
        // Returning null when there is neither an app name nor text avoids a prompt that only
        // names the languages.
        if (app == null && before.isEmpty()) return null
        return buildString {
            append("Dictation in Hebrew and/or English")
            if (app != null) append(", typed into $app")
            append('.')
            if (before.isNotEmpty()) append(" The text so far: \"").append(before).append('"')
        }
    }

    /** A readable description of a known app, else the package name itself. */
    private fun appName(pkg: String): String =
        KNOWN_APPS.entries.firstOrNull { pkg.startsWith(it.key) }?.value ?: pkg

    internal fun fail(message: Msg) {
        fail(Engine.texts[message])
    }

    internal fun fail(message: String, retryable: Boolean = false) {
        val error = DictationState.Error(message, retryable)
        _state.value = error
        // Any pending learn-offer timer is replaced by the error's own dismiss timer.
        dismissJob?.cancel()
        // A newer error replaces the older one's dismiss timer.
        dismissJob = scope.launch(block = DictationControllerFailClosure(retryable, this, error))
    }

    private fun dropPending() {
        // Any audio kept for a retry is deleted as soon as a new recording starts or the
        // controller is released.
        // The held audio file is deleted together with the reference, so a dropped take leaves no
        // file behind.
        pending?.first?.delete()
        pending = null
    }

    /** Cancel everything and drop a held take. */
    fun release() {
        cancel()
        dropPending()
    }

    /** The text written by Voice Write and the undo of every applied step. */
    /**
     * The written text plus every applied action's undo handle, newest LAST;
     * [undoWrite] rolls them back newest first. A null entry can't be undone.
     */
    private class WriteSession(
        var text: String,
        val undos: MutableList<(() -> Boolean)?>,
    )

    private companion object {
        /** RMS (0..1) a level reading must exceed to count as speech. */
        const val SPEECH_LEVEL = 0.22f
        const val NOISE_MARGIN = 0.16f
        const val MAX_SPEECH_LEVEL = 0.85f
        const val NOISE_RISE = 0.01f
        /** The grace the silence countdown sits out before it starts climbing. */
        const val SILENCE_GRACE_MS = 1500L
        /** A take with no speech this long is cancelled. */
        const val NO_SPEECH_CANCEL_MS = 9000L
        /** Takes shorter than this are discarded, not transcribed. */
        const val MIN_DURATION_MS = 450L
        const val UNDO_WINDOW_MS = 4000L
        const val REMINDER_OFFER_MS = 15000L
        const val ANSWER_MS = 10000L
        const val LONG_UNDO_WINDOW_MS = 6000L
        const val REFINE_WINDOW_MS = 9000L
        const val LEARN_WATCH_MS = 45000L
        const val LEARN_SETTLE_MS = 1600L
        const val LEARN_OFFER_MS = 8000L
        const val RETRY_WINDOW_MS = 8000L
        const val POLISH_MIN_WORDS = 4
        const val CONTEXT_CHARS = 400
        /** Pause length after speech that counts as a pause for [monitorLevels]' onPause hook. */
        const val PAUSE_COMMIT_MS = 650L
        /** Interval between live caption updates. */
        const val LIVE_UPDATE_MS = 120L

        /** Package / process-name prefixes mapped to a readable app description for the prompt. */
        /** Package or process name prefixes and how the prompt names them. */
        val KNOWN_APPS: Map<String, String> = mapOf(
            "com.whatsapp" to "WhatsApp (casual chat)",
            "org.telegram" to "Telegram (chat)",
            "com.google.android.apps.messaging" to "SMS messages",
            "com.samsung.android.messaging" to "SMS messages",
            "com.google.android.gm" to "Gmail (email)",
            "com.microsoft.office.outlook" to "Outlook (email)",
            "com.android.chrome" to "a web browser",
            "com.slack" to "Slack (work chat)",
            "com.google.android.keep" to "Google Keep (notes)",
            "com.linkedin" to "LinkedIn",
            "com.instagram" to "Instagram",
            "com.facebook" to "Facebook",
            "com.twitter" to "X / Twitter",
            // Desktop process names, prefix-matched like the packages above.
            "whatsapp" to "WhatsApp (casual chat)",
            "telegram" to "Telegram (chat)",
            "outlook" to "Outlook (email)",
            "olk" to "Outlook (email)",
            "thunderbird" to "Thunderbird (email)",
            "slack" to "Slack (work chat)",
            "ms-teams" to "Microsoft Teams (work chat)",
            "teams" to "Microsoft Teams (work chat)",
            "discord" to "Discord (chat)",
            "winword" to "Microsoft Word (document)",
            "excel" to "Microsoft Excel (spreadsheet)",
            "powerpnt" to "PowerPoint (slides)",
            "onenote" to "OneNote (notes)",
            "notepad" to "Notepad (notes)",
            "obsidian" to "Obsidian (notes)",
            "notion" to "Notion (notes)",
            "chrome" to "a web browser",
            "msedge" to "a web browser",
            "firefox" to "a web browser",
            "brave" to "a web browser",
            "code" to "a code editor",
        )
    }
}
