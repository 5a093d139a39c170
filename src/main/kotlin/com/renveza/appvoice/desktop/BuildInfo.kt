package com.renveza.appvoice.desktop

import java.util.Properties

/** Reads the bundled /build.properties resource; missing keys fall back to
 * the defaults below. */
object BuildInfo {

    /**
     * A missing resource leaves props empty, so every property below takes its default.
     */
    private val props = Properties().apply {
        BuildInfo::class.java.getResourceAsStream("/build.properties")
            ?.use { load(it.reader()) }
    }

    /** App version; "dev" when not set. */
    val version: String = props.getProperty("version", "dev")

    /** Cloud base URL; empty when not set. */
    val cloudUrl: String = props.getProperty("cloudUrl", "")

    /** Google OAuth client id; empty when not set. */
    val googleClientId: String = props.getProperty("googleClientId", "")

    /** Google OAuth client secret; empty when not set. */
    val googleClientSecret: String = props.getProperty("googleClientSecret", "")

    /** Google's authorize page. */
    val googleAuthUrl: String = props.getProperty("googleAuthUrl", "https://accounts.google.com/o/oauth2/v2/auth")

    /** Google's token endpoint. */
    val googleTokenUrl: String = props.getProperty("googleTokenUrl", "https://oauth2.googleapis.com/token")

    /** OpenAI API base URL. */
    val openAiUrl: String = props.getProperty("openAiUrl", "https://api.openai.com/v1")

    /** Update feed (`{"version", "url"}`); empty when not set, and then no update checks. */
    val updateUrl: String = props.getProperty("updateUrl", "")
}
