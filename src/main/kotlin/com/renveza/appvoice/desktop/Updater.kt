package com.renveza.appvoice.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app updates: asks [BuildInfo.updateUrl] (`{"version", "url"}`) for the latest version,
 * downloads a newer one's installer into [AppDirs.cache] when it [canInstall] and offers it. An empty update URL
 * means no checks.
 */
object Updater {
    sealed class State {
        /** Nothing newer known. */
        object Idle : State()
        /** A newer version is known; its installer is not downloaded yet. */
        class Available(val version: String) : State()
        /** The newer version's installer is downloaded and can be run. */
        class Ready(val version: String) : State()
    }

    /**
     * Six hours: 6 × 60 × 60,000 ms = 21,600,000 ms between checks.
     */
    private const val CHECK_MS = 6 * 60 * 60_000L

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Only an installed build (jpackage launcher, not a Store package) can run an installer. */
    val canInstall: Boolean get() = System.getProperty("jpackage.app-path") != null && !Win32.isStorePackage()

    /**
     * Set only after a complete download; while null, installAndRestart does nothing.
     */
    private var installer: File? = null
    private val http = OkHttpClient()

    /** Checks now and then every [CHECK_MS]; a failed check is logged and tried again next time. */
    fun start(scope: CoroutineScope) {
        // A blank URL never starts the loop, so the state stays Idle.
        if (BuildInfo.updateUrl.isBlank()) return
        scope.launch(Dispatchers.IO) {
            while (true) {
                runCatching { check() }.onFailure { DesktopEngine.log("update check", it) }
                delay(CHECK_MS)
            }
        }
    }

    private fun check() {
        // A version already downloaded is not fetched again.
        if (_state.value is State.Ready) return
        // Blocking network calls; start runs check on Dispatchers.IO.
        val latest = http.newCall(Request.Builder().url(BuildInfo.updateUrl).build()).execute().use { res ->
            if (!res.isSuccessful) error("update feed: HTTP ${res.code}")
            JSONObject(res.body!!.string())
        }
        val version = latest.getString("version")
        // An equal or older version leaves the state unchanged.
        if (!newer(version, BuildInfo.version)) return
        _state.value = State.Available(version)
        // Only a build that can run the installer fetches it.
        if (!canInstall) return
        val url = latest.getString("url")
        // E.g. ".../app-2.1.exe?sig=x" gives "app-2.1.exe"; a URL ending in '/' falls back to the
        // versioned name.
        val name = url.substringBefore('?').substringAfterLast('/').ifBlank { "YVoice-$version.exe" }
        val file = File(AppDirs.cache, name)
        http.newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) error("update download: HTTP ${res.code}")
            // A failed copy throws before installer and Ready are set, so a partial file is never
            // offered.
            file.outputStream().use { res.body!!.byteStream().copyTo(it) }
        }
        installer = file
        _state.value = State.Ready(version)
    }

    /** True when dotted version [a] is above [b]; parts that are not numbers count as 0. */
    private fun newer(a: String, b: String): Boolean {
        // E.g. newer("1.10", "1.9") is true; "1.2" against "1.2.0" is equal, so false.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** Runs the downloaded installer, then [quit]s so it can replace the app. */
    fun installAndRestart(quit: () -> Unit) {
        val file = installer ?: return
        val cmd = if (file.name.endsWith(".msi", ignoreCase = true)) listOf("msiexec", "/i", file.path) else listOf(file.path)
        // quit runs only when the process started; a failed launch is logged and the app keeps
        // running.
        runCatching { ProcessBuilder(cmd).start() }
            .onSuccess { quit() }
            .onFailure { DesktopEngine.log("update install", it) }
    }
}
