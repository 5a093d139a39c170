package com.renveza.appvoice.engine

/** An API call failed with an HTTP error. Carries the status code and the API's message. */
class ApiException(val code: Int, val apiMessage: String?)
    : Exception(apiMessage ?: "HTTP $code")
