package com.renveza.appvoice.engine

/** How an insert ended. */
sealed interface InsertOutcome {
    /** Inserted into the field; [undo], when present, reverts it and returns whether it did. */
    class Inserted(val undo: (() -> Boolean)?) : InsertOutcome
    /** The text was left on the clipboard. */
    data object CopiedToClipboard : InsertOutcome
}
