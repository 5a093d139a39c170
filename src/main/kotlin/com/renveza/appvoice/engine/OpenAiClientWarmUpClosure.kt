package com.renveza.appvoice.engine

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The warm-up request's callback: the reply, even an error status, is only closed, since the
 * point of the request is the DNS lookup and TLS handshake it causes.
 */
internal class OpenAiClientWarmUpClosure : Callback {
    // Failures are ignored. A failed warm-up only means the first real request opens
    // the connection itself.
    override fun onFailure(call: Call, e: IOException) {}

    /**
     * Runs for every status, error or not; the body is never read, only closed.
     */
    override fun onResponse(call: Call, response: Response) {
        // The response must be closed so its connection returns to the pool instead of
        // leaking.
        response.close()
    }
}
