package com.renveza.appvoice.engine

import com.renveza.appvoice.data.Stats
import com.renveza.appvoice.data.Style
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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
    internal val pcm: PcmRecorder =
        PcmRecorder(platform.cacheDir, DictationControllerPcmClosure(platform))
    private var job: Job? = null
    private var dismissJob: Job? = null
    /** A take whose transcription failed - held so Retry can re-send the same audio, not re-record. */
    private var pending: Pair<File, FieldContext?>? = null
    /** Field context captured when recording starts. */
    private var fieldContext: FieldContext? = null
    /** The undo action of the last successful insert or fix. */
    internal var undo: (() -> Boolean)? = null
    /** Live mode: the in-flight streaming transcriber for the current take, else null. */
    internal var live: LiveTranscriber? = null
    /** Live mode: the target the current take streams into. */
    internal var liveTarget: LiveTarget? = null
    /** Live mode: the job that applies caption updates onto the target. */
    internal var liveUpdates: Job? = null

    internal val _state = MutableStateFlow<DictationState>(DictationState.Idle)
    val state: StateFlow<DictationState> = _state.asStateFlow()

    /** Live input level 0..1 (mic amplitude) while recording. */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    /** The silence countdown during recording - 0 = fine, rising to 1 = about to auto-stop.
     *  Stays 0 when silence auto-stop is off. */
    private val _silence = MutableStateFlow(0f)
    val silence: StateFlow<Float> = _silence.asStateFlow()

    /** English: the dictation is translated into English before delivery. */
    private val _english = MutableStateFlow(false)
    val english: StateFlow<Boolean> = _english.asStateFlow()

    /** Whether the current take is a Voice Write instruction. */
    private val _write = MutableStateFlow(false)
    val write: StateFlow<Boolean> = _write.asStateFlow()

    /** The current Voice Write result and its refine chain. */
    private var writeSession: WriteSession? = null

    private var lastSpeakingMs: Long = 0

    /** The live session currently recording; null when idle/batch. */
    internal var liveGrant: Cloud.LiveGrant? = null
    /** Per-take auto-stop on silence. */
    private var autoStop: Boolean = true

    /** Watches a fresh insert for a correction worth offering to learn. */
    private var learnJob: Job? = null

    internal val settings: EngineSettings get() = Engine.settings

    // ---- entry points -------------------------------------------------------------------

    /** Switch the running take between Voice Write and plain dictation. */
    fun toggleWrite() {
        if (_state.value !is DictationState.Recording) return
        _write.value = !_write.value
    }

    /** Start a Voice Write take: the dictation is an instruction for writing, not text to insert. */
    fun startWrite() {
        if (isBusy) return
        start(write = true)
    }

    /** Switch English translation for the running take (Pro feature). */
    fun toggleEnglish() {
        if (_state.value !is DictationState.Recording) return
        if (!Ai.has(Feature.English)) {
            platform.openPro(Feature.English)
            return
        }
        _english.value = !_english.value
    }

    val isBusy: Boolean
        get() = _state.value is DictationState.Recording || _state.value is DictationState.Processing

    /** Tap the mic: recording -> stop; learn offer -> accept; retryable error -> retry; else start. */
    fun toggle() {
        when (val current = _state.value) {
            is DictationState.Recording -> stop()
            is DictationState.Processing -> Unit
            is DictationState.Learn -> acceptLearn()
            is DictationState.Error ->
                if (current.retryable) retry() else start()
            else -> start()
        }
    }

    /** Turn silence auto-stop on for the current take. */
    fun handsFree() {
        autoStop = true
    }

    /** [write] = this take is a Voice Write instruction. [autoStop] = false ignores pauses. */
    fun start(write: Boolean = false, autoStop: Boolean = true) {
        // Any correction watch is cancelled before the busy check, so even a start that is
        // rejected stops learning from the previous insert.
        learnJob?.cancel()
        if (isBusy) return
        if (!Ai.ready) {
            fail(Msg.NoKey)
            return
        }
        if (!platform.micAllowed()) {
            fail(Msg.NoMicPermission)
            return
        }
        // Starting a new take discards any audio held for Retry.
        dropPending()
        undo = null
        _english.value = false
        _write.value = write
        this.autoStop = autoStop
        writeSession = null
        dismissJob?.cancel()
        // Capture the field now, while the source app is still in front.
        fieldContext = host.captureField()
        job?.cancel()
        // Voice Write takes always use the batch path.
        if (!write && settings.liveMode && Ai.has(Feature.Live)) startLive() else startBatch()
    }

    internal fun startBatch() {
        // Warm up the connection while recording.
        OpenAiClient.warmUp()
        job = scope.launch {
            platform.beforeRecording()
            try {
                recorder.start()
            } catch (e: Throwable) {
                platform.afterRecording()
                fail(Msg.MicUnavailable)
                return@launch
            }
            val startedAt = Engine.clock()
            _state.value = DictationState.Recording(startedAt)
            monitorLevels(startedAt, DictationControllerStartBatchClosure1x1(recorder), recorder.maxDurationMs, null)
        }
    }

    /** Live-mode take: streaming transcription, run by its own job. */
    private fun startLive() {
        val prompt = promptFor(fieldContext)
        job = scope.launch(block = DictationControllerStartLiveClosure(prompt, this))
    }

    /** Shared level/silence/max-duration loop. [onPause] fires once per pause after speech. */
    internal suspend fun monitorLevels(startedAt: Long, level: () -> Float, maxMs: Int,
        onPause: (() -> Unit)?) {
        var hasSpoken = false
        var speaking = false
        var lastSpokeAt = startedAt
        // The loop also ends as soon as the state leaves Recording, for example when stop() or
        // cancel() runs from outside. It polls every 50 ms.
        while (scope.isActive && _state.value is DictationState.Recording) {
            val lvl = level()
            _level.value = lvl
            val now = Engine.clock()
            if (lvl > SPEECH_LEVEL) {
                hasSpoken = true
                speaking = true
                lastSpokeAt = now
            }
            // The speaking flag is cleared here, so onPause fires once per pause. It fires again
            // only after a new reading above SPEECH_LEVEL.
            if (onPause != null && speaking && now - lastSpokeAt > PAUSE_COMMIT_MS) {
                speaking = false
                onPause()
            }
            // Read each tick so a settings change applies mid-take; 0 disables silence auto-stop,
            // and so does a take without auto-stop.
            val stopMs = if (autoStop) settings.silenceStopSec * 1000L else 0L
            // The countdown starts only after a short grace, so brief thinking pauses don't show it.
            // Nothing is counted before any speech.
            val grace = minOf(SILENCE_GRACE_MS, stopMs / 2)
            // Worked example with silenceStopSec = 4: stopMs = 4000 and grace = 1500. Two seconds
            // after the last speech this gives (2000 - 1500) / 2500 = 0.2. The value reaches 1 at
            // 4000 ms, the same moment the stop branch below fires.
            _silence.value = if (stopMs > 0 && hasSpoken)
                ((now - lastSpokeAt - grace).toFloat() / (stopMs - grace).toFloat()).coerceIn(0f, 1f)
            else 0f
            // The max-duration check comes first and always applies, even when auto-stop is off.
            // The silence and no-speech branches apply only while stopMs > 0, so a take started
            // with autoStop = false runs until a manual stop or maxMs.
            when {
                now - startedAt >= maxMs -> { stop(); break }
                stopMs > 0 && hasSpoken && now - lastSpokeAt > stopMs -> { stop(); break }
                // This branch calls cancel() and then fail(). cancel() resets the state to Idle,
                // and fail() must come after it, otherwise the error state would be overwritten.
                stopMs > 0 && !hasSpoken && now - startedAt > NO_SPEECH_CANCEL_MS -> {
                    cancel()
                    fail(Msg.NoSpeechHeard)
                    break
                }
            }
            delay(50)
        }
    }

    /** Stop recording and process the take. */
    fun stop() {
        val rec = _state.value as? DictationState.Recording ?: return
        // A live take is handled by stopLive, which also owns pcm. The batch recorder is never
        // stopped on this path.
        if (live != null) {
            stopLive(rec)
            return
        }
        val file = recorder.stop()
        lastSpeakingMs = Engine.clock() - rec.startedAt
        platform.afterRecording()
        _level.value = 0f
        _silence.value = 0f
        // A take shorter than MIN_DURATION_MS (450 ms) counts as an accidental tap: its audio is
        // deleted and the state goes straight back to Idle, with no error shown.
        if (file == null || Engine.clock() - rec.startedAt < MIN_DURATION_MS) {
            file?.delete()
            _state.value = DictationState.Idle
            return
        }
        process(file, fieldContext)
    }

    /** End a live take: finish the stream, fall back to transcribing the recorded audio when the
     *  stream yielded nothing, then deliver. */
    private fun stopLive(rec: DictationState.Recording) {
        val transcriber = live ?: return
        val target = liveTarget
        // live and liveTarget are cleared before anything suspends. A second stop() call, or a
        // cancel(), then sees no live take and does not close the transcriber twice or abort the
        // target twice.
        live = null
        liveTarget = null
        val file = pcm.stop()
        lastSpeakingMs = Engine.clock() - rec.startedAt
        platform.afterRecording()
        _level.value = 0f
        _silence.value = 0f
        if (file == null || Engine.clock() - rec.startedAt < MIN_DURATION_MS) {
            liveUpdates?.cancel()
            transcriber.close()
            target?.abort()
            file?.delete()
            _state.value = DictationState.Idle
            return
        }
        val ctx = fieldContext
        job?.cancel()
        job = scope.launch {
            _state.value = DictationState.Processing(polishing = false, live = true)
            val streamed = transcriber.finish()
            // Close the live session with the spoken duration.
            liveGrant?.let { Cloud.liveFinish(it.sessionId, (lastSpeakingMs / 1000).toInt()) }
            liveGrant = null
            liveUpdates?.cancel()
            val raw = streamed ?: run {
                // No streamed result: transcribe the recorded audio instead.
                _state.value = DictationState.Processing(polishing = false)
                val transcribed = try {
                    Ai.transcribe(file, promptFor(ctx), keywords(), lastSpeakingMs)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    target?.abort()
                    // The file is kept, not deleted, so retry() can re-send the same audio. It is
                    // deleted only by dropPending or after a later successful transcription.
                    pending = file to ctx
                    fail(Ai.friendlyError(e), retryable = true)
                    return@launch
                }
                transcribed
            }
            file.delete()
            if (raw.isBlank()) {
                target?.abort()
                fail(Msg.NoSpeech)
                return@launch
            }
            finish(raw, target)
        }
    }

    /** Re-send the held take whose transcription failed. */
    fun retry() {
        val (file, ctx) = pending ?: return
        pending = null
        process(file, ctx)
    }

    private fun process(file: File, ctx: FieldContext?) {
        job?.cancel()
        dismissJob?.cancel()
        job = scope.launch {
            if (!Ai.ready) {
                fail(Msg.NoKey)
                return@launch
            }
            _state.value = DictationState.Processing(polishing = false)
            val raw = try {
                Ai.transcribe(file, promptFor(ctx), keywords(), lastSpeakingMs)
            } catch (e: CancellationException) {
                // When processing is cancelled, the audio is deleted because no Retry will
                // reference it.
                file.delete()
                throw e
            } catch (e: Throwable) {
                // Hold the audio for Retry.
                pending = file to ctx
                fail(Ai.friendlyError(e), retryable = true)
                return@launch
            }
            file.delete()
            if (raw.isBlank()) {
                fail(Msg.NoSpeech)
                return@launch
            }
            finish(raw, null)
        }
    }

    /** Take raw dictation through post-processing (Voice Write / translate / polish) and deliver.
     *  Shared by the batch and live paths; [target] is the live target, null for batch. */
    private suspend fun finish(raw: String, target: LiveTarget?) {
        if (_write.value) {
            writeFor(raw, target)
            return
        }
        // A take over a selection is an edit instruction, not dictation.
        if (!_english.value) {
            val field = host.selectionToEdit()
            if (field != null) {
                writeFor(raw, target, field)
                return
            }
        }
        var text = raw
        if (_english.value) {
            _state.value = DictationState.Processing(polishing = true, live = target != null, translating = true)
            // A failed or empty translation falls back to the plain dictation.
            val translated = try {
                Ai.rewrite(Cloud.Rewrite.Translate, text, keywords())
            } catch (_: Throwable) { null }
            // A null result (from an exception) or a blank translation falls through to the polish
            // path. In that case the plain text is delivered with translated = false.
            if (!translated.isNullOrBlank()) {
                deliver(translated, target, translated = true)
                return
            }
        }
        text = polishIfEnabled(text)
        deliver(text, target)
    }

    /** Polish takes of at least [POLISH_MIN_WORDS] words when enabled; on failure the text stays as is. */
    private suspend fun polishIfEnabled(text: String): String {
        // Words are counted by splitting on whitespace. Leading whitespace adds an empty token, so
        // " a b c" counts as 4.
        if (!settings.polishEnabled || text.split(Regex("\\s+")).size < POLISH_MIN_WORDS) return text
        _state.value = DictationState.Processing(polishing = true)
        return runCatching { Ai.rewrite(Cloud.Rewrite.Polish, text, keywords()) }.getOrDefault(text)
    }

    /**
     * History -> insert -> watch. The transcript is added to History before the field insert.
     */
    internal suspend fun deliver(text: String, target: LiveTarget?, translated: Boolean = false) {
        settings.addHistory(text)
        Stats.record(text, lastSpeakingMs, translated)
        val outcome = when {
            // The live target is tried first. If update() returns false, the target is aborted and
            // the host insert is used instead, so the text is never both streamed and inserted.
            target != null && target.update(text) -> InsertOutcome.Inserted(target.undo)
            else -> {
                target?.abort()
                host.insert(text)
            }
        }
        when (outcome) {
            is InsertOutcome.Inserted -> {
                watchForCorrections(text)
                confirm(DictationState.Success(if (translated) Msg.Translated else Msg.Inserted), outcome.undo)
            }
            // If the insert falls back to the clipboard, this is shown as an error state with the
            // Copied message, and no correction watch starts.
            InsertOutcome.CopiedToClipboard -> {
                fail(Msg.Copied)
            }
        }
    }

    /** Voice Write: [spoken] is the instruction; [selection] non-null = an edit of that selection,
     *  null = write into the field being fixed (or insert when there is none). */
    private suspend fun writeFor(spoken: String, target: LiveTarget?,
                                 selection: FixTarget? = null) {
        target?.abort()
        _state.value = DictationState.Processing(polishing = true, writing = true)
        val field = selection ?: host.beginFix()
        val out = try {
            // When there is no field, an empty string is sent as the existing text.
            Ai.write(spoken, null, field?.text ?: "", appLabel(), _english.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            writeFailed(e)
            return
        }
        if (out.isBlank()) { fail(Msg.WriteFailed); return }
        // host.insert only counts as success if it returns Inserted. A clipboard fallback becomes
        // null and is reported as Copied, so no WriteSession is created for it.
        val inserted = field?.apply(out) ?: host.insert(out) as? InsertOutcome.Inserted
        if (inserted == null) {
            fail(Msg.Copied)
            return
        }
        settings.addHistory(out)
        Stats.record(out, lastSpeakingMs, false)
        writeSession = WriteSession(out, mutableListOf(inserted.undo))
        offerRefine()
    }

    /** Refine the written result with an action. */
    fun refine(action: String) {
        val session = writeSession ?: return
        Style.countRefine(action)
        job?.cancel()
        dismissJob?.cancel()
        job = scope.launch {
            _state.value = DictationState.Processing(polishing = true, writing = true)
            val field = host.beginFix()
            if (field == null) {
                fail(Msg.NotEditable)
                return@launch
            }
            // Refine the field's current text; the session text backs up an emptied field.
            val basis = field.text.ifBlank { session.text }
            val out = try {
                Ai.write(null, action, basis, appLabel(), false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                writeFailed(e)
                return@launch
            }
            if (out.isBlank()) { fail(Msg.WriteFailed); return@launch }
            val applied = field.apply(out)
            if (applied == null) {
                fail(Msg.NotEditable)
                return@launch
            }
            session.undos.add(applied.undo)
            session.text = out
            offerRefine()
        }
    }

    /** Undo the whole Voice Write chain - every applied step, newest first - and clear the offer. */
    fun undoWrite() {
        val session = writeSession ?: return
        writeSession = null
        job?.cancel()
        // all() stops at the first undo that fails, so older steps stay applied. A null undo
        // counts as a failure.
        if (session.undos.asReversed().all { it?.invoke() == true }) {
            _state.value = DictationState.Idle
        } else {
            fail(Msg.UndoChanged)
        }
    }

    /** Show the "written" state with refine options for a limited time. */
    private suspend fun offerRefine() {
        _state.value = DictationState.Written
        // 9000 here equals REFINE_WINDOW_MS. The session is cleared only if the state is still
        // Written, so a refine started meanwhile keeps it.
        delay(9000)
        if (_state.value == DictationState.Written) {
            _state.value = DictationState.Idle
            writeSession = null
        }
    }

    /** The server's write limit opens the Pro screen; everything else is a generic failure. */
    private fun writeFailed(t: Throwable) {
        if ((t as? CloudException)?.code == "write_limit") {
            platform.openPro(Feature.Write)
            fail(Msg.WriteLimit)
            return
        }
        fail(Ai.friendlyError(t))
    }

    private fun appLabel(): String? = fieldContext?.appPackage?.let(::appName)

    // ---- field correction learning ------------------------------------------------------

    /** Watch a fresh insert (text is what landed) for a correction worth learning. */
    private fun watchForCorrections(inserted: String) {
        learnJob?.cancel()
        val start = host.readField() ?: return
        learnJob = scope.launch(block = DictationControllerWatchForCorrectionsClosure(start, this, inserted))
    }

    /**
     * Offer to add a corrected word to the vocabulary. The offer lapses after [LEARN_OFFER_MS].
     */
    internal fun offerLearn(word: String) {
        val offer = DictationState.Learn(word)
        _state.value = offer
        dismissJob?.cancel()
        dismissJob = scope.launch {
            delay(LEARN_OFFER_MS)
            // The check is reference equality against this exact offer, so a newer Learn state for
            // the same word is not cleared by an older timer.
            if (_state.value === offer) _state.value = DictationState.Idle  // ignoring the offer quietly lapses it
        }
    }

    /** Add the offered word to the vocabulary. */
    fun acceptLearn() {
        val current = _state.value as? DictationState.Learn ?: return
        dismissJob?.cancel()
        settings.addKeyword(current.word, true)
        job?.cancel()
        job = scope.launch { confirm(DictationState.Success(Msg.LearnAdded), null) }
    }

    /** Never offer to learn this word again. */
    fun declineLearn() {
        val current = _state.value as? DictationState.Learn ?: return
        dismissJob?.cancel()
        settings.declineWord(current.word)
        _state.value = DictationState.Idle
    }

    // ---- post-success undo --------------------------------------------------------------

    /** Show the success state, then an Undo window when there is something to undo. */
    private suspend fun confirm(success: DictationState.Success, undoAction: (() -> Boolean)?) {
        undo = undoAction
        _state.value = success
        delay(700)
        // Reference check: any state change during the 700 ms delay, such as a new take or
        // undoLast, ends this flow without touching undo.
        if (_state.value !== success) return
        if (undo == null) {
            _state.value = DictationState.Idle
            // undo is already null on this branch. Keeping the assignment here means every exit
            // path of this function clears undo.
            undo = null
            return
        }
        _state.value = DictationState.UndoOffer
        delay(UNDO_WINDOW_MS)
        if (_state.value == DictationState.UndoOffer) _state.value = DictationState.Idle
        // undo is cleared after the window even if the state moved on, so an Undo tap after 4 s
        // does nothing.
        undo = null
    }

    /** Proofread the whole field text and replace it in one undoable step. */
    fun fixText() {
        if (isBusy) return
        if (!Ai.ready) {
            fail(Msg.NoKey)
            return
        }
        if (!Ai.has(Feature.Fix)) {
            platform.openPro(Feature.Fix)
            return
        }
        val target = host.beginFix()
        // This check runs before the job starts, so there is never a Processing state for an empty
        // field.
        if (target == null || target.text.isBlank()) {
            fail(Msg.NothingToFix)
            return
        }
        undo = null
        job?.cancel()
        dismissJob?.cancel()
        job = scope.launch {
            _state.value = DictationState.Processing(polishing = true, proofreading = true)
            val fixed = try {
                Ai.rewrite(Cloud.Rewrite.Proofread, target.text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(Msg.FixFailed)
                return@launch
            }
            // A blank result, or one that matches apart from surrounding whitespace, is reported
            // as AllGood and leaves the field untouched.
            if (fixed.isBlank() || fixed.trim() == target.text.trim()) {
                confirm(DictationState.Success(Msg.AllGood), null)
                return@launch
            }
            val applied = target.apply(fixed)
            if (applied == null) {
                fail(Msg.NotEditable)  // the field could not be changed
                return@launch
            }
            confirm(DictationState.Success(Msg.Fixed), applied.undo)
        }
    }

    /** Undo the last insert or fix. */
    fun undoLast() {
        val action = undo ?: return
        undo = null
        job?.cancel()
        if (action()) _state.value = DictationState.Idle else fail(Msg.UndoChanged)
    }

    /** User dismiss (X) of a one-shot state: a learn offer, a done state or an error return to idle.
     *  Recording and processing are never dismissed. */
    fun dismiss() {
        when (_state.value) {
            is DictationState.Learn -> {
                dismissJob?.cancel()
                _state.value = DictationState.Idle
            }
            is DictationState.UndoOffer, is DictationState.Success, DictationState.Written -> {
                // The job is cancelled so that a pending confirm or offerRefine delay cannot later
                // change state.
                job?.cancel()
                undo = null
                writeSession = null
                _state.value = DictationState.Idle
            }
            is DictationState.Error -> {
                dismissJob?.cancel()
                undo = null
                _state.value = DictationState.Idle
            }
            else -> Unit
        }
    }

    /** Cancel everything and return to idle. */
    fun cancel() {
        job?.cancel()
        liveUpdates?.cancel()
        live?.close()
        live = null
        liveTarget?.abort()
        liveTarget = null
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

    private fun promptFor(ctx: FieldContext?): String? {
        // Returns null when useContext is off or no field was captured, and transcription then
        // runs without a prompt.
        if (!settings.useContext || ctx == null) return null
        return buildPrompt(ctx)
    }

    private fun buildPrompt(ctx: FieldContext): String? {
        val app = ctx.appPackage?.let(::appName)
        // Redact the preceding text before it goes into the prompt.
        val preceding = Redactor.redact(ctx.precedingText.takeLast(CONTEXT_CHARS)).trim()
        // Returning null when there is neither an app name nor text avoids a prompt that only
        // names the languages.
        if (app == null && preceding.isEmpty()) return null
        return buildString {
            append("Dictation in Hebrew and/or English")
            if (app != null) append(", typed into ").append(app)
            append('.')
            if (preceding.isNotEmpty()) append(" The text so far: \"").append(preceding).append('"')
        }
    }

    private fun appName(pkg: String): String =
        KNOWN_APPS.entries.firstOrNull { pkg.startsWith(it.key) }?.value ?: pkg

    internal fun fail(message: Msg) { fail(Engine.texts[message]) }

    private fun fail(message: String, retryable: Boolean = false) {
        val error = DictationState.Error(message, retryable)
        _state.value = error
        // Any pending learn-offer timer is replaced by the error's own dismiss timer.
        dismissJob?.cancel()
        dismissJob = scope.launch(block = DictationControllerFailClosure(retryable, this, error))
    }

    private fun dropPending() {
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
    private class WriteSession(
        var text: String,
        val undos: MutableList<(() -> Boolean)?>,
    )

    private companion object {
        const val UNDO_WINDOW_MS = 4_000L
        const val REFINE_WINDOW_MS = 9_000L
        const val LEARN_OFFER_MS = 8_000L
        const val LEARN_WATCH_MS = 45_000L
        const val LEARN_SETTLE_MS = 1_600L
        const val RETRY_WINDOW_MS = 8_000L
        const val POLISH_MIN_WORDS = 4
        const val CONTEXT_CHARS = 400

        /** Pause length after speech that counts as a pause for [monitorLevels]' onPause hook. */
        const val PAUSE_COMMIT_MS = 650L

        /** Interval between live caption updates. */
        const val LIVE_UPDATE_MS = 120L

        /** RMS (0..1) a level reading must exceed to count as speech. */
        const val SPEECH_LEVEL = 0.22f

        /** The grace the silence countdown sits out before it starts climbing. */
        const val SILENCE_GRACE_MS = 1500L

        /** A take with no speech this long is cancelled. */
        const val NO_SPEECH_CANCEL_MS = 9_000L

        /** Takes shorter than this are discarded, not transcribed. */
        const val MIN_DURATION_MS = 450L

        /** Package / process-name prefixes mapped to a readable app description for the prompt. */
        val KNOWN_APPS = mapOf(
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
