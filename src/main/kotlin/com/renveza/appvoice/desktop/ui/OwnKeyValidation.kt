package com.renveza.appvoice.desktop.ui

import androidx.compose.runtime.MutableState
import com.renveza.appvoice.desktop.DesktopSettings
import com.renveza.appvoice.desktop.tr
import com.renveza.appvoice.engine.OpenAiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Validate [keyText] with OpenAI and, on success, store it via [DesktopSettings.setApiKey].
 * Writes the result message (success or a [OpenAiClient.friendlyError] line) to [keyStatus]
 * and clears [busy] afterwards.
 */
internal class OwnKeyValidation(
    private val keyText: MutableState<String>,
    private val keyStatus: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each call writes exactly one message to keyStatus, on the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the trimmed text is validated, so surrounding whitespace does not affect the check.
        val validation = OpenAiClient.validateKey(keyText.value.trim().toString())
        keyStatus.value =
            if (validation.isSuccess) {
                // Runs only when validation succeeded; the field is cleared afterwards, so the key
                // is not left on screen.
                DesktopSettings.setApiKey(keyText.value)
                keyText.value = ""
                // Looked up through tr, so the message follows the app's language.
                tr("dlg_key_saved")
            } else {
                // A failed Result always carries an exception, so the non-null assertion holds on
                // this branch.
                OpenAiClient.friendlyError(validation.exceptionOrNull()!!)
            }
        // Reached after both branches, so the control is enabled again.
        busy.value = false
    }
}
