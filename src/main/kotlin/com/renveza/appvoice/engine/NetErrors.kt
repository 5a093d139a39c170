package com.renveza.appvoice.engine

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * Turns a network/transport failure into a fitting message, or null when the error isn't a
 * connection problem at all (so callers can fall back to a generic one). The first eight
 * throwables of the cause chain are checked.
 */
internal fun connectionError(t: Throwable): String? {
    val texts = Engine.texts
    // Only eight links are followed, which also stops a cause chain that loops back on itself.
    val chain = generateSequence(t) { it.cause }.take(8).toList()
    return when {
        // A failed handshake or certificate check usually means the network interferes with traffic.
        chain.any { it is SSLException || it is CertificateException } ->
            texts.get(Msg.NetBlocked)
        // A reply that isn't JSON is treated as a page swapped in for the API.
        chain.any { it is JSONException } -> texts.get(Msg.NetBlocked)
        chain.any {
            it is UnknownHostException ||
                it is ConnectException ||
                it is NoRouteToHostException
        } -> texts.get(Msg.NetUnreachable)
        // A socket timeout is an InterruptedIOException, so a timeout reads as NetTimeout rather
        // than Offline.
        chain.any { it is InterruptedIOException } -> texts.get(Msg.NetTimeout)
        chain.any { it is IOException } -> texts.get(Msg.Offline)
        else -> null
    }
}

/** A generic failure message naming the class of what was thrown ("?" when it has no name). */
internal fun unknownError(t: Throwable): String =
    Engine.texts.get(Msg.Failed, t.javaClass.simpleName.ifBlank { "?" })
