package com.renveza.appvoice.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Start with Windows via the per-user Run key. Only offered in the jpackage
 * build when not running as a Store package. */
object Autostart {

    private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "YVoice"

    /** Launcher path for the Run key - jpackage exports its own exe path. */
    private val launcher: String? get() = System.getProperty("jpackage.app-path")

    /**
     * Both conditions must hold; set() does nothing unless this is true.
     */
    val available: Boolean get() = launcher != null && !Win32.isStorePackage()

    /**
     * Any registry error reads as disabled rather than throwing.
     */
    val enabled: Boolean get() = runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN, NAME)
    }.getOrDefault(false)

    /** Argument appended to the launcher in the Run key. */
    const val BACKGROUND_ARG = "--background"

    fun set(on: Boolean) {
        // Returns without touching the registry when there is no launcher path or when running as
        // a Store package.
        val exe = launcher?.takeIf { available } ?: return
        // Registry failures are swallowed, so the setting may silently not change; callers can
        // re-read enabled to see the result.
        runCatching {
            // The exe path is quoted so a path with spaces stays one argument ahead of the
            // background flag.
            if (on) Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER, RUN, NAME, "\"$exe\" $BACKGROUND_ARG"
            )
            else if (enabled) Advapi32Util.registryDeleteValue(
                WinReg.HKEY_CURRENT_USER, RUN, NAME
            )
        }
    }
}
