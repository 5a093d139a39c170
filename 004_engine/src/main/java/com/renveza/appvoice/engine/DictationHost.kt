package com.renveza.appvoice.engine

/**
 * The host app's side of a dictation: capturing the insertion target, inserting text,
 * and optional reads of the field, conversation and selection.
 */
interface DictationHost {
    /** Captures the current insertion target's context, or null. */
    fun captureField(): FieldContext?

    /** Inserts [text] into the target and reports the outcome. */
    fun insert(text: String): InsertOutcome

    /**
     * Reads the current field's text, for correction detection after the insert. Defaults to null
     * when the host can't — detection then simply doesn't run.
     */
    fun readField(): String? = null

    /** The conversation context around the caret, when the host can see one. Defaults to null. */
    fun readConversation(): String? = null

    /** A selection to edit with a voice command, or null. Defaults to null. */
    fun selectionToEdit(): FixTarget? = null

    /** Starts the target for a live streaming dictation. */
    fun beginLive(): LiveTarget?

    /** Starts a Fix session on the current selection; null when none is available. */
    fun beginFix(): FixTarget?

}
