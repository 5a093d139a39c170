package com.renveza.appvoice.engine

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Captures mic audio as BOTH a live PCM chunk stream and a WAV file on disk.
 */
class PcmRecorder(
    private val cacheDir: File,
    private val newSource: () -> PcmSource,
) {
    private var record: PcmSource? = null
    private var job: Job? = null

    private var wav: RandomAccessFile? = null
    private var file: File? = null
    private var dataBytes = 0L

    @Volatile private var lastLevel = 0f

    /** 0..1 level of the most recent buffer — drives the overlay's voice wave. */
    fun level(): Float = lastLevel

    /** Start recording. [onChunk] receives each 16-bit 24-kHz PCM chunk. */
    fun start(scope: CoroutineScope, onChunk: (ByteArray) -> Unit) {
        val r = newSource()
        // Four chunks of 4,800 bytes give 19,200 bytes, about 400 ms at 24,000 samples of 2 bytes
        // per second.
        r.open(SAMPLE_RATE, CHUNK_BYTES * 4) // ~400 ms buffer

        val out = File(cacheDir, "dictation-${System.currentTimeMillis()}.wav")
        val raf = RandomAccessFile(out, "rw").apply {
            setLength(0)
            // The 44 zero bytes reserve the header space so audio data starts at offset 44;
            // writeHeader overwrites them once the length is known.
            write(ByteArray(44)) // placeholder header, rewritten on stop
        }
        wav = raf; file = out; dataBytes = 0

        record = r
        job = scope.launch(Dispatchers.IO) {
            val buf = ByteArray(CHUNK_BYTES)
            while (isActive) {
                val n = r.read(buf)
                // A read of zero or less is skipped rather than ending the loop, so only
                // cancellation stops capture.
                if (n <= 0) continue
                // Copied because buf is reused on the next read while onChunk may still hold the
                // chunk.
                val chunk = buf.copyOf(n)
                lastLevel = levelOf(chunk)
                // Locked against stop, which nulls wav and closes the file; a write after close
                // would throw.
                synchronized(this@PcmRecorder) {
                    wav?.write(chunk)
                    dataBytes += n
                }
                onChunk(chunk)
            }
        }
    }

    /** Stop recording and finalize the WAV. Returns the file, or null if empty. */
    fun stop(): File? {
        job?.cancel(); job = null
        // Close errors are swallowed so the WAV is still finalized.
        record?.let { runCatching { it.close() } }; record = null
        lastLevel = 0f
        synchronized(this) {
            val raf = wav ?: return null
            wav = null
            writeHeader(raf, dataBytes)
            raf.close()
        }
        val out = file
        // A recording with no audio bytes yields null, and its empty file is deleted here.
        if (out != null && dataBytes == 0L) out.delete()
        return if (out != null && dataBytes > 0) out else null
    }

    /** Discard an in-progress recording entirely. */
    fun cancel() {
        val out = stop()
        out?.delete()
        file = null
    }

    /** 16-bit little-endian PCM → 0..1 level from the peak sample (boosted a touch so normal speech reads well). */
    private fun levelOf(pcm: ByteArray): Float {
        var peak = 0
        var i = 0
        while (i + 1 < pcm.size) {
            // The low byte is masked to unsigned and the high byte keeps its sign, so toShort
            // gives the signed sample, -32768..32767.
            val s = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()
            if (abs(s) > peak) peak = abs(s)
            i += 2
        }
        // The peak is quiet for normal speech; sqrt + a small boost spreads 0..1 visually.
        val rms = sqrt(peak / 32767.0)
        return (rms * 1.6).coerceIn(0.0, 1.0).toFloat()
    }

    companion object {
        const val SAMPLE_RATE = 24_000
        const val CHUNK_BYTES = 4_800            // 100 ms
        const val MAX_DURATION_MS = 480_000      // 8 minutes
    }

    // -- minimal PCM-16 WAV writer -----------------------------------------

    private fun writeHeader(w: RandomAccessFile, data: Long) {
        w.seek(0)
        w.write("RIFF".toByteArray())
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        w.write(le32(36 + data))
        w.write("WAVE".toByteArray())
        w.write("fmt ".toByteArray())
        w.write(le32(16))                     // PCM fmt chunk size
        w.write(le16(1))                      // PCM
        w.write(le16(1))                      // mono
        w.write(le32(SAMPLE_RATE.toLong()))
        w.write(le32(SAMPLE_RATE.toLong() * 2)) // byte rate
        w.write(le16(2))                      // block align
        w.write(le16(16))                     // bits per sample
        w.write("data".toByteArray())
        w.write(le32(data))
    }

    /**
     * Little-endian, low byte first; bits above the fourth byte are dropped.
     */
    private fun le32(v: Long) = ByteArray(4) { (v shr (8 * it)).toByte() }
    private fun le16(v: Int) = ByteArray(2) { (v shr (8 * it)).toByte() }
}
