package com.renveza.appvoice.engine

/**
 * Host operations DictationController cannot perform itself.
 */
interface DictationHost {
    /** Snapshot of the focused field, null if editing is impossible. */
    fun captureField(): FieldContext?
    /** Write text into the captured field. */
    fun insert(text: String): InsertOutcome
    /** Begin a write-back target for the chip editor; null when none is available. */
    fun beginFix(): FixTarget?
    /**
     * Text the user has selected, for editing. Null when no editor or
     * selection is focused.
     */
    fun selectionToEdit(): FixTarget? = null

    /**
     * The focused field's current content, for correction detection after the
     * insert. Null when unreadable — detection then simply doesn't run.
     */
    fun readField(): String? = null

    /**
     * Begin a live-preview typing target.
     */
    fun beginLive(): LiveTarget
}
