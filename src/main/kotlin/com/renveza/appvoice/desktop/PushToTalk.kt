package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.DictationController
import com.renveza.appvoice.engine.DictationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Push-to-talk gesture: a short tap switches to hands-free (press again to stop);
 * a longer hold stops recording on release. Startup is async, so a release before
 * recording has begun waits up to [START_WAIT_MS] for it.
 *
 * Hold-to-talk state machine driven by key press/release calls.
 *
 *  - press                → start hold-to-talk
 *  - release, held > TAP  → stop and transcribe/paste
 *  - release, held < TAP  → a TAP: move to hands-free (recording continues until the next tap)
 *  - interim press        → a tap that STOPS a hands-free session
 *  - Escape / abort       → cancel
 */
class PushToTalk(internal val controller: DictationController, private val scope: CoroutineScope) {
    private var pressedAt = 0L
    /** True once the current key-press has been fully handled — its release must be swallowed. */
    private var consumed = false

    /**
     * Every press resets the timer and marks itself consumed, so only the idle branch below leaves
     * a release to handle.
     */
    fun press(shift: Boolean) {
        pressedAt = System.currentTimeMillis()
        // Marked consumed first so a release after a stop, a press during processing or a disabled
        // start does nothing.
        consumed = true
        when (controller.state.value) {
            is DictationState.Recording -> controller.stop()                       // interim → hands-free stop
            is DictationState.Processing -> Unit                                   // wait for current to finish
            else -> {
                if (!DesktopSettings.prefs.value.enabled) return
                consumed = false
                // Only a real start leaves the gesture open for release or abort to finish.
                if (shift) controller.startAssistant(false) else controller.start(autoStop = false)
            }
        }
    }

    fun release() {
        if (consumed) return
        consumed = true
        // A press shorter than 350 ms is a tap: recording carries on hands-free instead of
        // stopping.
        // A release under TAP_MS (350 ms) counts as a tap: recording keeps going hands-free until
        // the next press stops it.
        if (System.currentTimeMillis() - pressedAt < TAP_MS) {
            controller.handsFree()
            return
        }
        if (controller.state.value is DictationState.Recording) {
            controller.stop()
            return
        }
        // The hold outlasted the tap but recording has not begun yet; waits up to 4 s for it and
        // stops only if it started in time.
        // Released before the engine reached Recording — wait briefly for it, then stop.
        scope.launch {
            // Waits up to 4 s for Recording or Error; on timeout `started` is null and
            // nothing is stopped.
            val started = withTimeoutOrNull(START_WAIT_MS, RecordingStartWait(this@PushToTalk))
            // Error also ends the wait, so a failed start is not followed by a stop.
            if (started is DictationState.Recording) controller.stop()
        }
    }

    /** Aborts the current press entirely, unless it was already handled. */
    fun abort() {
        // Already handled presses are ignored, so an abort after release or an interim stop
        // cancels nothing.
        if (consumed) return
        consumed = true
        controller.cancel()
    }

    /** Cancels an active recording (Escape). */
    fun escape() {
        // Only cancels while recording; in any other state escape leaves the gesture untouched.
        if (controller.state.value is DictationState.Recording) {
            // Marks the press consumed so the matching release does not act on the cancelled
            // session.
            consumed = true
            controller.cancel()
        }
    }

    private companion object {
        const val TAP_MS = 350L
        const val START_WAIT_MS = 4000L
    }
}
