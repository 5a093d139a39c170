package com.renveza.appvoice.engine

/** Features, each with the [key] it is identified by. */
enum class Feature(val key: String) {
    /**
     * Each feature is identified by its key string rather than its enum name, so renaming an entry
     * leaves it the same feature while changing a key does not.
     */
    English("en"),
    Fix("fix"),
    Live("live"),
    Calls("calls"),
    Write("write"),
}
