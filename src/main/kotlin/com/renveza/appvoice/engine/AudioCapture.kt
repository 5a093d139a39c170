package com.renveza.appvoice.engine

import java.io.File

/**
 * A source of microphone audio. The keyboard talks only to this — it never knows *how* a take
 * was captured.
 */
interface AudioCapture {
    /** Starts capturing. */
    fun start()

    /** Stops capturing and returns the finished recording, or null when there is none. */
    fun stop(): File?

    /** Stops and discards — no recording is produced. */
    fun cancel()

    /** Current input loudness, for the recording meter. */
    fun level(): Float

    /** Hard ceiling for one take. */
    val maxDurationMs: Int
}
