package com.renveza.appvoice.engine

/**
 * The live take's pause hook: commits the audio streamed so far, so its transcript comes in
 * while the user keeps talking.
 */
internal class LiveCommitOnPause(private val transcriber: LiveTranscriber) : () -> Unit { override fun invoke() = transcriber.commit() }
