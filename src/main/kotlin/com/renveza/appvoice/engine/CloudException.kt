package com.renveza.appvoice.engine

/**
 * Typed cloud failure. [code] is the backend's `error` code; the message falls back to [code].
 * [status] is the HTTP status, or 0 when no request was made.
 */
class CloudException(
    val status: Int,
    val code: String,
    message: String? = null,
) : Exception(message ?: code)
