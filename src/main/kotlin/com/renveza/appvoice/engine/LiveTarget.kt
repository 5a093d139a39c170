package com.renveza.appvoice.engine

/**
 * Somewhere the growing, still-revisable transcript can be shown while you speak. [update]
 * returns false once the target is gone.
 */
interface LiveTarget {
    /**
     * Callers should stop updating once this returns false.
     */
    fun update(text: String): Boolean
    fun abort()
    /** Removes the live paste; false when that did not succeed. */
    val undo: () -> Boolean
}
