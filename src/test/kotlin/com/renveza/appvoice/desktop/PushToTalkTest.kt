/*
 * Drives PushToTalk against a real DictationController built on DesktopPlatform, with a fake
 * recorder, a fake host and an engine clock moved by hand. Each test calls press, release, abort
 * or escape, waits for the controller's state, and then checks whether the fake mic was stopped or
 * cancelled. A held key keeps recording through 20 s of clock silence, and a tap turns into
 * hands-free recording that the next press stops or silence ends in an error. Abort and escape
 * cancel the take. The clock is a shared companion field, and clock() restores the real one after
 * the class.
 */
package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.AudioCapture
import com.renveza.appvoice.engine.DictationController
import com.renveza.appvoice.engine.DictationHost
import com.renveza.appvoice.engine.DictationPlatform
import com.renveza.appvoice.engine.DictationState
import com.renveza.appvoice.engine.Engine
import com.renveza.appvoice.engine.FieldContext
import com.renveza.appvoice.engine.InsertOutcome
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class PushToTalkTest {
    companion object {
        /** The engine's clock, moved by hand so the silence rules can be reached at once. */
        @Volatile var now = 0L
        /**
         * The real clock is kept so clock() can put it back; otherwise later test classes in this
         * JVM would see a frozen clock.
         */
        private val realClock = Engine.clock

        @BeforeClass @JvmStatic fun engine() {
            TestHome.use()
            DesktopEngine.install()
            // The cloud route makes the engine ready; nothing listens there and nothing is sent
            // but a warm-up.
            Engine.cloudUrl = "http://127.0.0.1:9"
            // The engine reads time through this lambda, so `now += 20_000` jumps past the silence
            // limits without waiting.
            Engine.clock = { now }
        }

        @AfterClass @JvmStatic fun clock() { Engine.clock = realClock }
    }

    /** Stands in for the microphone: records nothing, notes how the take ended. */
    private class Mic : AudioCapture {
        var stopped = false
        var cancelled = false
        override fun start() = Unit
        /**
         * Returning null means a stopped take has no audio file; the tests still expect the
         * controller to go back to Idle afterwards.
         */
        override fun stop(): File? { stopped = true; return null }
        override fun cancel() { cancelled = true }
        override fun level() = 0f
        override val maxDurationMs = 60_000
    }

    /** Stands in for the Windows side, which the controller only asks for the field here. */
    private object Host : DictationHost {
        override fun captureField() = FieldContext(null, "")
        override fun insert(text: String) = InsertOutcome.CopiedToClipboard
        override fun beginLive() = null
        override fun beginFix() = null
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mic = Mic()
    /**
     * Everything is delegated to DesktopPlatform except newRecorder, which always returns the one
     * Mic. Its stopped and cancelled flags therefore build up across takes unless a test resets
     * them.
     */
    private val controller = DictationController(
        object : DictationPlatform by DesktopPlatform(scope, {}) { override fun newRecorder() = mic },
        scope,
        Host,
    )
    private val ptt = PushToTalk(controller, scope)

    /**
     * JUnit makes a new instance for each test, so each test has its own scope, mic and
     * controller; this ends both the controller and the scope.
     */
    @After fun end() {
        controller.release()
        scope.cancel()
    }

    /**
     * Returns as soon as the state flow holds a matching value, including the current one, and
     * fails after 3 s.
     */
    private fun awaitState(pred: (DictationState) -> Boolean) = runBlocking {
        withTimeout(3_000) { controller.state.first(pred) }
    }

    @Test fun aHoldRecordsThroughSilenceUntilReleaseAndShiftAsksTheAssistant() {
        ptt.press(false)
        awaitState { it is DictationState.Recording }
        assertFalse(controller.assistant)
        // The clock moves 20 s and the sleep gives the silence check time to run; the take is
        // still Recording, so a held key ignores silence.
        now += 20_000
        Thread.sleep(400)
        assertTrue(controller.state.value is DictationState.Recording)
        ptt.release()
        awaitState { it is DictationState.Idle }
        assertTrue(mic.stopped)

        // true is the shift press, which starts the take in assistant mode.
        ptt.press(true)
        awaitState { it is DictationState.Recording }
        assertTrue(controller.assistant)
    }

    @Test fun aTapKeepsRecordingHandsFreeUntilTheNextPressOrSilence() {
        ptt.press(false)
        ptt.release()
        awaitState { it is DictationState.Recording }
        Thread.sleep(400)
        assertTrue(controller.state.value is DictationState.Recording)
        assertFalse(mic.stopped)
        ptt.press(false)
        awaitState { it is DictationState.Idle }
        assertTrue(mic.stopped)

        // Tap again, then jump the clock: on a hands-free take, silence ends in Error and the
        // recording is cancelled, not stopped.
        ptt.press(false)
        ptt.release()
        awaitState { it is DictationState.Recording }
        now += 20_000
        awaitState { it is DictationState.Error }
        assertTrue(mic.cancelled)
    }

    @Test fun aStrayKeyAbortsAndEscCancelsWithoutAStopOnRelease() {
        ptt.press(false)
        awaitState { it is DictationState.Recording }
        ptt.abort()
        awaitState { it is DictationState.Idle }
        assertTrue(mic.cancelled)

        // The same Mic served the aborted take, so its flag is cleared before the next one.
        mic.cancelled = false
        ptt.press(false)
        awaitState { it is DictationState.Recording }
        Thread.sleep(400)
        // Escape comes before release, so release must not stop the take: the state is Idle at
        // once, cancelled is set and stopped is never set.
        ptt.escape()
        ptt.release()
        assertEquals(DictationState.Idle, controller.state.value)
        assertTrue(mic.cancelled)
        assertFalse(mic.stopped)
    }
}
