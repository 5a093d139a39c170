package com.renveza.appvoice.engine

/** The dictation pipeline's state. */
sealed interface DictationState {
    /**
     * Resting state, between takes.
     */
    data object Idle : DictationState

    /** Holding to talk. [startedAt] is when the recording began. */
    data class Recording(val startedAt: Long) : DictationState

    /** The take is being processed. The flags tell which kind of work is running:
     *  [polishing], [live], [fixing], [translating] or [writing]. */
    data class Processing(
        val polishing: Boolean,
        val live: Boolean = false,
        val fixing: Boolean = false,
        val translating: Boolean = false,
        val writing: Boolean = false,
    ) : DictationState

    /**
     * Defaults to the Inserted label, so a plain Success() reports an insert.
     */
    data class Success(val label: Msg = Msg.Inserted) : DictationState

    /** Offer to undo the last insert. */
    data object UndoOffer : DictationState

    /** A note has been written. */
    data object Written : DictationState

    /** Offer to learn [word]. */
    data class Learn(val word: String) : DictationState

    /**
     * A plain class, not a data class, so two errors with the same message and flag are never
     * equal and each counts as a new state.
     */
    class Error(val message: String, val retryable: Boolean = false) : DictationState
}
