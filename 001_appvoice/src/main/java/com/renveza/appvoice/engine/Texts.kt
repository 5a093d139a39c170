package com.renveza.appvoice.engine

interface Texts {
    /**
     * args fill placeholders in the wording for msg; the engine never builds text itself.
     */
    fun get(msg: Msg, vararg args: Any?): String
}
