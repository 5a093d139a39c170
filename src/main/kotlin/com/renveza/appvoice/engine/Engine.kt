package com.renveza.appvoice.engine

/** Process-wide engine dependencies, set by the host. */
object Engine {
    /**
     * The host must set settings and texts before first use; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: EngineSettings
    lateinit var texts: Texts
    /** Voice cloud base URL. */
    var cloudUrl: String = ""
    /**
     * OpenAI API base URL; the Realtime socket is the same address with ws/wss. Replaceable, so a
     * test can point the direct calls at another server.
     */
    var openAiUrl: String = "https://api.openai.com/v1"
    /** Client identifier. */
    var client: String = ""
    /** Monotonic millisecond clock; replaceable. */
    var clock: () -> Long = { System.nanoTime() / 1_000_000 }
    /** Diagnostic sink. */
    var log: (String, Throwable?) -> Unit = { msg, t -> System.err.println("YVoice: $msg"); t?.printStackTrace() }
}
