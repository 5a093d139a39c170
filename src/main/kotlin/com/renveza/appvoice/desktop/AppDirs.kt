package com.renveza.appvoice.desktop

import java.io.File

/** Windows app directories. */
object AppDirs {
    /** %APPDATA%\YVoice (falls back to the user home). */
    val data: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "YVoice")
        .apply { mkdirs() }

    /** %LOCALAPPDATA%\YoniDev\YVoice (falls back to the user home). */
    val local: File = File(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "RenveZa/YVoice"
    ).apply { mkdirs() }

    /** Cache subdirectory under [local]. */
    val cache: File = File(local, "cache").apply { mkdirs() }
}
