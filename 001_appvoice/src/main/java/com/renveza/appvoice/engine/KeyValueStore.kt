package com.renveza.appvoice.engine

/** Simple key-value storage supplied by the host. */
interface KeyValueStore {
    /**
     * Returns a non-null String, so the host must choose what a missing key yields.
     */
    fun getString(key: String): String
    fun putString(key: String, value: String)
    /**
     * def is returned when the key is absent.
     */
    fun getInt(key: String, def: Int = 0): Int
    fun putInt(key: String, value: Int)
    fun remove(key: String)
}
