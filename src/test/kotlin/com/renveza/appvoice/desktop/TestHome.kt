package com.renveza.appvoice.desktop

import kotlin.io.path.createTempDirectory

/**
 * Points [AppDirs] (which falls back to user.home off Windows) at a fresh folder; call [use]
 * before a test touches anything that stores files.
 */
internal object TestHome {
    /**
     * Runs once, on first use of TestHome; use() only forces it.
     */
    init { System.setProperty("user.home", createTempDirectory("yvoice-test").toString()) }

    fun use() = Unit
}
