package com.renveza.appvoice.engine

/**
 * Where the engine hands a fixed result; each platform delivers it its own way.
 */
interface FixTarget {
    val text: String
    /**
     * Returns the Inserted outcome so callers can report what actually landed in the field.
     */
    suspend fun apply(fixed: String): InsertOutcome.Inserted
    /** Replace a whole transcription in the focused field. Default = apply(). */
    suspend fun replace(text: String): InsertOutcome.Inserted = apply(text)
}
