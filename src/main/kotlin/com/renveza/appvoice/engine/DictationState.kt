package com.renveza.appvoice.engine

// ── State machine — one at a time ────────────────────────────────────────────

/** The dictation pipeline's state. */
sealed interface DictationState {
    /**
     * Resting state, between takes.
     */
    data object Idle : DictationState
    /** Holding to talk. [startedAt] is when the recording began. */
    /**
     * startedAt comes from Engine.clock() and is the base for the length cap.
     */
    data class Recording(val startedAt: Long) : DictationState
    /** Work in progress after recording; the flags tell which kind. */
    data class Processing(
        val polishing: Boolean,
        val live: Boolean = false,
        /** A Fix was triggered. */
        val fixing: Boolean = false,
        /** A Translate was triggered. */
        val translating: Boolean = false,
        /** A Write was triggered. */
        val writing: Boolean = false,
        /** A Remind capture is being processed. */
        val reminding: Boolean = false,
        /** Optional hint shown while processing. */
        val ask: AskHint? = null,
    ) : DictationState
    /** A finished dictation, shown with [label]. */
    /**
     * Defaults to the Inserted label, so a plain Success() reports an insert.
     */
    data class Success(val label: Msg = Msg.Inserted) : DictationState
    /** Offer to undo the last insert. */
    /** An inserted result that can be undone. */
    data object UndoOffer : DictationState
    /**
     * A result delivered without the Success label or an undo offer.
     */
    data object Written : DictationState
    /** A failure; [retryable] tells whether it can be retried. */
    /**
     * A plain class, not a data class, so two errors with the same message and flag are never
     * equal and each counts as a new state.
     */
    class Error(val message: String, val retryable: Boolean = false) : DictationState
    /** Offer to learn [word]. */
    /** Offers to learn [word]. */
    data class Learn(val word: String) : DictationState
    /** A review card. */
    data class Offer(val card: Card) : DictationState
}
