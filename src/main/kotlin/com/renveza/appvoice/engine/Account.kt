package com.renveza.appvoice.engine

/**
 * The signed-in user's account, as the server reports it.
 */
/** The user's plan, usage and identity. */
data class Account(
    val plan: Plan,
    val features: Set<Feature>,
    val minutes: Int,
    val usedSeconds: Int,
    val byok: Boolean,
    val until: Long?,
    val email: String?,
    val name: String?,
    val userId: String,
    /** AI writes left, when the server reports a count. */
    val writesLeft: Int? = null,
    val flags: Set<String> = emptySet(),
    val weekly: Boolean = false,
) {
    /**
     * Whole minutes used, rounded down: 150 seconds of 10 minutes leaves 8. Clamped so overuse
     * reads as 0.
     */
    /**
     * Partial minutes don't count until complete: 10 minutes with 125 seconds used leaves 8. Never
     * below zero.
     */
    val minutesLeft get() = (minutes - usedSeconds / 60).coerceAtLeast(0)

    /** An account with an email is one signed in with Google. */
    val signedInWithGoogle get() = email != null
}
