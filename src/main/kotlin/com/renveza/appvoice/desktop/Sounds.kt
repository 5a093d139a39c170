package com.renveza.appvoice.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent
import kotlin.math.sin

/**
 * Plays short synthesized audio cues: an ascending two-tone "up" when dictation starts and a
 * descending two-tone "down" when it stops — same layout, mirrored pitch and direction.
 */
object Sounds {

    private const val RATE = 44_100f

    fun start() = play(f1 = 660.0, f2 = 880.0) // rising

    fun stop() = play(f1 = 880.0, f2 = 660.0) // falling

    private fun play(f1: Double, f2: Double) {
        Thread {
            runCatching {
                // 60 ms plus 70 ms gives 2646 + 3087 = 5733 samples, 11466 bytes.
                val pcm = tone(f1, 0.060) + tone(f2, 0.070)
                // 16-bit signed mono little-endian, matching the byte order written in tone.
                val format = AudioFormat(RATE, 16, 1, true, false)
                val clip = AudioSystem.getClip()
                clip.open(format, pcm, 0, pcm.size)
                // Closes the clip once playback ends so each cue frees its line.
                clip.addLineListener { e -> if (e.type == LineEvent.Type.STOP) clip.close() }
                clip.start()
            }
        }.apply { isDaemon = true }.start()
    }

    /** A single tone with a short attack/release envelope to avoid clicks. */
    private fun tone(freq: Double, seconds: Double): ByteArray {
        val n = (RATE * seconds).toInt()
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            // Ramps up over 8 ms and down over the last 20 ms; at 44.1 kHz that is about 353 and
            // 882 samples.
            val env = minOf(1.0, minOf(i / (RATE * 0.008), (n - i) / (RATE * 0.020)))
            // Scaling to 0.12 of full range keeps peaks near 3932.
            val v = (sin(2.0 * Math.PI * freq * i / RATE) * env * 0.12 * Short.MAX_VALUE).toInt()
            out[i * 2] = v.toByte()
            out[i * 2 + 1] = (v shr 8).toByte()
        }
        return out
    }
}
