package com.renveza.appvoice.engine

/** A source of 16-bit little-endian PCM, injected into [PcmRecorder]. */
interface PcmSource {
    fun open(sampleRate: Int, bufferBytes: Int)

    /** Reads into [buf]; returns the number of bytes read. */
    fun read(buf: ByteArray): Int
    fun close()
}
