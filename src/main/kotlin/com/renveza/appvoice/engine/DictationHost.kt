package com.renveza.appvoice.engine

/**
 * Host operations DictationController cannot perform itself.
 */
/**
 * The host app's side of a dictation: capturing the insertion target, inserting text,
 * and optional reads of the field, conversation and selection.
 */
interface DictationHost {
    /** Snapshot of the focused field, null if editing is impossible. */
    /** Captures the current insertion target's context, or null. */
    fun captureField(): FieldContext?

    /** Write text into the captured field. */
    /** Inserts [text] into the target and reports the outcome. */
    fun insert(text: String): InsertOutcome

    /**
     * The focused field's current content, for correction detection after the
     * insert. Null when unreadable — detection then simply doesn't run.
     */
    /** Reads the current field's text. Defaults to null when the host can't. */
    fun readField(): String? = null

    /** The conversation context around the caret, when the host can see one. Defaults to null. */
    fun readConversation(): String? = null

    /**
     * Text the user has selected, for editing. Null when no editor or
     * selection is focused.
     */
    /** A selection to edit with a voice command, or null. Defaults to null. */
    fun selectionToEdit(): FixTarget? = null

    /**
     * Begin a live-preview typing target.
     */
    /** Starts the target for a live streaming dictation. */
    fun beginLive(): LiveTarget?

    /** Begin a write-back target for the chip editor; null when none is available. */
    /** Starts a Fix session on the current selection. */
    fun beginFix(): FixTarget?

}
