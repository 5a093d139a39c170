package com.renveza.appvoice.desktop

import com.renveza.appvoice.data.Stats
import com.renveza.appvoice.data.Style
import com.renveza.appvoice.engine.Engine
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

/** Wires the desktop platform implementations into the shared engine:
 * language, settings store, cloud URL, client string, logging, and the
 * file-backed stats + style stores. */
object DesktopEngine {

    fun install() {
        // The language is set before the texts lambda is wired, so engine strings resolve in the
        // saved language.
        Strings.setLanguage(DesktopSettings.prefs.value.language)

        Engine.settings = DesktopSettings
        Engine.texts = { m, a -> Strings.get(m.key, *a) }
        Engine.cloudUrl = BuildInfo.cloudUrl
        Engine.openAiUrl = BuildInfo.openAiUrl
        Engine.client = "windows/${BuildInfo.version}"
        // Every engine log goes out at WARNING, whatever the message.
        Engine.log = { msg, t -> logger.log(Level.WARNING, msg, t) }

        // Stats and style stores are initialised after settings and logging are in place.
        Stats.init(FileStore("stats"))
        Style.init(FileStore("style"))
    }

    fun log(msg: String, t: Throwable? = null) {
        Engine.log(msg, t)
    }

    /**
     * If the log file cannot be opened, the handler is skipped and the logger keeps only its
     * default output.
     */
    private val logger = Logger.getLogger("YVoice").also { lg ->
        runCatching {
            // 512 KB, 1 file, appending.
            val handler = FileHandler(File(AppDirs.local, "yvoice.log").path, 512 * 1024, 1, true)
            handler.formatter = SimpleFormatter()
            lg.addHandler(handler)
        }
    }
}
