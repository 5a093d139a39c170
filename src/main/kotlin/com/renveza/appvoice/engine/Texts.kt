package com.renveza.appvoice.engine

/**
 * The wording for each [Msg], supplied by the host as a function of the message and its args.
 * args fill placeholders in the wording for msg; the engine never builds text itself.
 */
typealias Texts = (Msg, Array<out Any?>) -> String

/** The wording for [msg], with [args] filling its placeholders. */
operator fun Texts.get(msg: Msg, vararg args: Any?): String = this(msg, args)
