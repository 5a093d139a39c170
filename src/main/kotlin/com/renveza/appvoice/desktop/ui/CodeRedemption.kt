package com.renveza.appvoice.desktop.ui

import androidx.compose.runtime.MutableState
import com.renveza.appvoice.desktop.tr
import com.renveza.appvoice.engine.Cloud
import com.renveza.appvoice.engine.CloudException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

/**
 * Redeem [codeText] with the backend and map the result to a user-facing message in [codeResult].
 * On success clears the field. Clears [codeBusy] once the attempt has been handled.
 */
internal class CodeRedemption(
    private val codeText: MutableState<String>,
    private val codeResult: MutableState<String>,
    private val codeBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception other than CloudException or IOException, cancellation included, skips both
     * assignments below, so codeBusy stays true.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The try is an expression: its last line or the matching catch yields the message, so
        // codeResult is written once per handled attempt.
        codeResult.value =
            try {
                // Only a return from redeem reaches the field reset, so a rejected or unsent code
                // stays in the field for editing.
                Cloud.redeem(codeText.value.trim().toString())
                // Redeem was sent the trimmed text, so surrounding spaces never reach the backend.
                codeText.value = ""
                tr("code_ok")
            } catch (e: CloudException) {
                // Backend error codes map onto message keys; revoked and expired codes share one
                // message, and unknown codes get a generic one.
                tr(
                    when (e.code) {
                        "bad_code" -> "code_bad"
                        "code_used" -> "code_used"
                        "code_expired", "code_revoked" -> "code_expired"
                        else -> "api_err_unexpected"
                    },
                )
            } catch (e: IOException) {
                // An IOException means the request did not complete, so the offline message is
                // shown.
                tr("code_offline")
            }
        // Runs after either handled outcome, so the entry control is enabled again.
        codeBusy.value = false
    }
}
