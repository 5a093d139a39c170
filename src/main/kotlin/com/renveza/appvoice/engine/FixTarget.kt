package com.renveza.appvoice.engine

/**
 * Where the engine hands a fixed result; each platform delivers it its own way.
 */
interface FixTarget {
    /** The field's current text. */
    val text: String
    /** Puts [fixed] in place of the text. */
    /**
     * Returns the Inserted outcome so callers can report what actually landed in the field.
     * Null when it could not be put in.
     */
    suspend fun apply(fixed: String): InsertOutcome.Inserted?
    /** Replace a whole transcription in the focused field. Default = apply(). */
    suspend fun replace(text: String): InsertOutcome.Inserted? = apply(text)
}
