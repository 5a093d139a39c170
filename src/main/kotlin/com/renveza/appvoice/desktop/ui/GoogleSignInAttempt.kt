package com.renveza.appvoice.desktop.ui

import androidx.compose.runtime.MutableState
import com.renveza.appvoice.desktop.DesktopEngine
import com.renveza.appvoice.desktop.GoogleAuth
import com.renveza.appvoice.desktop.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Run one Google sign-in. A failure is logged and shown as a localized line in [error];
 * cancellation is passed on. Clears [busy] once the attempt has been handled.
 */
internal class GoogleSignInAttempt(
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // On success error is left as it is; GoogleSignIn.start cleared it before launching.
            GoogleAuth.signIn()
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a sign-in
            // error; busy then stays set.
            throw cancelled
        } catch (t: Throwable) {
            // Every other failure is logged with its cause; the user sees only a localized line.
            DesktopEngine.log("google sign-in failed", t)
            // Catching Throwable also takes Errors, so any failure other than cancellation ends
            // with busy cleared.
            error.value = tr("onb_acc_error")
        }
        // Reached after success or a handled failure, not after cancellation.
        busy.value = false
    }
}
