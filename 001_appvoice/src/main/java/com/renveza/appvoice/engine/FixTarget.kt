package com.renveza.appvoice.engine

/** A field the fix hotkey rewrites: its text and how to put the fixed text in. */
interface FixTarget {
    /** The field's current text. */
    val text: String?
    /** Puts [fixed] in place of the text. */
    suspend fun apply(fixed: String): InsertOutcome.Inserted
}
