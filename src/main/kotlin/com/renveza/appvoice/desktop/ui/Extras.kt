package com.renveza.appvoice.desktop.ui

/**
 * Extra island data: an optional hint and an offer flag.
 */
internal data class Extras(val hint: String? = null, val offer: Boolean = false)
