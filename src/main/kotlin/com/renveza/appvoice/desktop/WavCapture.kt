package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.AudioCapture
import com.renveza.appvoice.engine.PcmRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The batch recorder: records the chosen microphone ([JavaSoundSource]) into a WAV file in
 * [AppDirs.cache], through the engine's [PcmRecorder]. Opening the microphone happens in [start],
 * so a missing device throws there.
 */
class WavCapture(private val scope: CoroutineScope) : AudioCapture {
    private val recorder = PcmRecorder(AppDirs.cache) { JavaSoundSource() }

    override fun start() = recorder.start(scope) {}

    /**
     * Returns whatever PcmRecorder.stop gives, a file or null.
     */
    override fun stop(): File? = recorder.stop()

    override fun cancel() = recorder.cancel()

    override fun level(): Float = recorder.level()

    /**
     * The cap comes from PcmRecorder; this class sets no limit of its own.
     */
    override val maxDurationMs: Int get() = PcmRecorder.MAX_DURATION_MS
}
