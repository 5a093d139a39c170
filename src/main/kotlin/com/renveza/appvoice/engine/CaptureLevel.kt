/*
 * Wraps an AudioCapture so its current level can be passed around as a plain Float-returning
 * function.
 */
package com.renveza.appvoice.engine

/**
 * Reads the level anew on each call and caches nothing.
 */
internal class CaptureLevel(private val capture: AudioCapture) : () -> Float { override fun invoke() = capture.level() }
