package com.renveza.appvoice.desktop

/** Desktop app settings. */
data class DesktopPrefs(
    val enabled: Boolean = true,
    val hasApiKey: Boolean = false,
    val transcribeModel: String = "gpt-transcribe",
    val polishEnabled: Boolean = false,                     // clean-up is opt-in
    val useContext: Boolean = true,
    val liveMode: Boolean = false,                          // stream while recording
    val liveModel: String = "gpt-live-transcribe",
    val polishModel: String = "gpt-6-luna",
    val silenceStopSec: Int = 3,
    val keywords: String = "",
    val history: List<String> = emptyList(),
    val hotkey: Hotkey = Hotkey.CtrlWin,
    val language: String = "auto",
    val sounds: Boolean = true,
    val microphone: String? = null,                         // chosen mic (null = default)
    val selectionCommands: Boolean = true,
    val triedFeats: Set<String> = emptySet(),               // which features were tried
    val styleAsked: Boolean = false,                        // style question already asked
)
