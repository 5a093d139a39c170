package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.PcmSource
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

// Desktop PcmSource over javax.sound.sampled.
//
// The line is opened as 16-bit mono at the requested rate. If that fails, it is opened at twice the
// rate and read() averages each pair of samples down to the requested rate.
class JavaSoundSource : PcmSource {
    private var line: TargetDataLine? = null
    private var decimate = false   // fallback: line runs at 2x rate, halved in read()
    private var wide = ByteArray(0)

    companion object {
        // Names of the mixers that offer a capture (TargetDataLine) line, skipping "Port " mixers,
        // without duplicates.
        fun microphones(): List<String> = AudioSystem.getMixerInfo()
            .filter { AudioSystem.getMixer(it).targetLineInfo.any { info -> info is DataLine.Info && TargetDataLine::class.java.isAssignableFrom(info.lineClass) } }
            .map { it.name }
            .filterNot { it.startsWith("Port ") }
            .distinct()

        // null = system default. Otherwise the first mixer with that exact name, if any.
        private fun microphone(name: String?): Mixer.Info? =
            if (name == null) null else AudioSystem.getMixerInfo().firstOrNull { it.name == name }
    }

    override fun open(sampleRate: Int, bufferBytes: Int) {
        // Pinned microphone, or the system default when unset / the pinned device is gone.
        val mixer = microphone(DesktopSettings.prefs.value.microphone)
        try {
            // decimate is reset here so reopening after a fallback returns to direct reads.
            line = openLine(mixer, sampleRate, bufferBytes); decimate = false
        } catch (e: Exception) {
            // The requested rate couldn't be opened: open at double rate and decimate in read().
            line = openLine(mixer, sampleRate * 2, bufferBytes * 2); decimate = true
        }
    }

    private fun openLine(mixer: Mixer.Info?, rate: Int, bufferBytes: Int): TargetDataLine {
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false) // 16-bit, mono, signed, LE
        return (if (mixer != null) AudioSystem.getTargetDataLine(format, mixer)
                else AudioSystem.getTargetDataLine(format)).apply {
            open(format, bufferBytes)
            start()
        }
    }

    override fun read(buf: ByteArray): Int {
        val l = line ?: return -1
        if (!decimate) return l.read(buf, 0, buf.size)
        // Read twice as many bytes and average each pair of 16-bit LE samples into one.
        if (wide.size != buf.size * 2) wide = ByteArray(buf.size * 2)
        val n = l.read(wide, 0, wide.size)
        if (n <= 0) return n
        var o = 0
        var i = 0
        // Needs four bytes per output sample; a trailing partial frame in n is dropped.
        while (i + 3 < n) {
            // The high byte keeps its sign and the low byte is masked; for example bytes 0x00,
            // 0x80 give -32768.
            val a = ((wide[i].toInt() and 0xFF) or (wide[i + 1].toInt() shl 8)).toShort().toInt()
            val b = ((wide[i + 2].toInt() and 0xFF) or (wide[i + 3].toInt() shl 8)).toShort().toInt()
            // Averaging two 16-bit values cannot overflow an Int; for example 30000 and 20000 give
            // 25000.
            val m = (a + b) / 2
            buf[o] = m.toByte()
            buf[o + 1] = (m shr 8).toByte()
            o += 2; i += 4
        }
        // Returns output bytes, half of those read; for example n = 4096 gives 2048.
        return o
    }

    override fun close() {
        // Each step is guarded on its own so a failing stop still lets close run.
        line?.let { runCatching { it.stop() }; runCatching { it.close() } }
        line = null
    }
}
