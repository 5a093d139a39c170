package com.renveza.appvoice.engine

/** Simple key-value storage supplied by the host. */
interface KeyValueStore {
    /** Returns null when the key is absent. */
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    /**
     * def is returned when the key is absent.
     */
    fun getInt(key: String, def: Int = 0): Int
    fun putInt(key: String, value: Int)
    fun remove(key: String)
}
