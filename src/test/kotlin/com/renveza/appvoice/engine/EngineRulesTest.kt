/*
 * Checks the decisions the engine makes around its jobs, using the same Rig and Service fakes as
 * the job tests. Rig's Engine.texts renders a message as its name plus its arguments, so the
 * expected strings here are message names such as "ApiKey". Account replies are queued two at a
 * time, so a second Cloud.refresh() moves a test from the first plan to the second. Timings are
 * read off the virtual clock that rig() installs as Engine.clock.
 */
package com.renveza.appvoice.engine

import com.renveza.appvoice.engine.DictationState.Recording
import com.renveza.appvoice.engine.DictationState.Success
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest

/**
 * The rules the engine's jobs rest on: which route [Ai] takes, how failures read to the user,
 * the cloud's one retry on a dead session, and how [DictationController.monitorLevels] treats
 * silence, noise and the length cap.
 */
class EngineRulesTest : RigTests() {
    /**
     * features is spliced raw into the JSON array, so each one must be passed already quoted, as
     * "\"en\"".
     */
    private fun account(plan: String, byok: Boolean = false, features: String = "") =
        json("""{"plan":"$plan","features":[$features],"byok":$byok,"userId":"u1"}""")

    @Test fun aiRoutesByOwnKeyCloudAndAccount() = runTest {
        val r = rig()
        // FakeSettings starts with both keys set, so the own key wins; clearing ownApiKey leaves
        // apiKey as the trial route, and clearing both leaves none.
        assertEquals(Ai.Route.OwnKey, Ai.route())
        r.settings.ownApiKey = null
        assertEquals(Ai.Route.TrialKey, Ai.route())
        r.settings.apiKey = null
        assertEquals(Ai.Route.None, Ai.route())
        assertFalse(Ai.ready)

        // cloudOn clears both keys; setting ownApiKey again shows that a Free cloud account keeps
        // the Cloud route regardless, while the byok Pro account hands routing back to the own
        // key.
        r.cloudOn()
        r.settings.ownApiKey = "sk-own"
        r.service.on("GET /cloud/account", account("Free", features = "\"en\""), account("Pro", byok = true))
        Cloud.refresh()
        assertEquals(Ai.Route.Cloud, Ai.route())
        assertTrue(Ai.has(Feature.English))
        assertFalse(Ai.has(Feature.Live))
        Cloud.refresh()
        assertEquals(Ai.Route.OwnKey, Ai.route())
        assertTrue(Ai.has(Feature.Live))
    }

    @Test fun theCloudPlanGatesEnglishAndFixBehindPro() = runTest {
        val r = rig()
        r.cloudOn()
        r.host.editable = true
        r.host.field = "teh text"
        r.service.on("GET /cloud/account", account("Free"), account("Pro", features = "\"en\",\"fix\""))
        r.service.on("POST /cloud/rewrite", json("""{"text":"the text"}"""))
        Cloud.refresh()
        // Clears the account call so the emptiness check below covers only what the two gated
        // actions send.
        r.service.calls.clear()
        r.controller.startEnglish()
        r.controller.fixText()
        // On Free, each action opens the Pro offer for its feature, in call order, and leaves the
        // controller Idle.
        assertEquals(listOf(Feature.English, Feature.Fix), r.platform.pro)
        assertEquals(DictationState.Idle, r.controller.state.value)
        assertTrue(r.service.calls.isEmpty())

        Cloud.refresh()
        r.controller.startEnglish()
        r.controller.state.first { it is Recording }
        assertTrue(r.controller.english.value)
        r.controller.cancel()
        r.controller.fixText()
        r.controller.state.first { it is Success }
        assertEquals("the text", r.host.field)
        // Still two entries: on Pro neither action asked for Pro again.
        assertEquals(2, r.platform.pro.size)
    }

    @Test fun friendlyErrorNamesTheCause() = runTest {
        val r = rig()
        fun api(code: Int, message: String? = null) = Ai.friendlyError(ApiException(code, message))
        assertEquals("ApiKey", api(401))
        assertEquals("NetBlocked", api(403))
        // A 403 reads as NetBlocked without a message and as ApiForbidden when the message names
        // an unsupported country; 429 and 400 likewise split on message text.
        assertEquals("ApiForbidden", api(403, "Country not supported"))
        assertEquals("ApiQuota", api(429, "You exceeded your current quota"))
        assertEquals("CloudRate", api(429, "Rate limit reached"))
        assertEquals("TooLong", api(400, "Audio duration exceeds the maximum"))
        assertEquals("BadAudio", api(400, "Invalid file format"))
        assertEquals("ApiCode 400", api(400, "Bad request"))
        assertEquals("ApiServer", api(502))
        assertEquals("NetUnreachable", Ai.friendlyError(UnknownHostException("api")))
        assertEquals("NetTimeout", Ai.friendlyError(SocketTimeoutException()))
        // An IOException caused by an SSL handshake failure reads as NetBlocked, unlike a bare
        // IOException.
        assertEquals("NetBlocked", Ai.friendlyError(IOException(SSLHandshakeException("handshake"))))
        assertEquals("Offline", Ai.friendlyError(IOException()))
        assertEquals("Failed IllegalStateException", Ai.friendlyError(IllegalStateException()))
        r.settings.ownApiKey = null
        r.settings.trialOver = true
        // With no own key and the trial over, a 401 blames the ended trial instead of the key.
        assertEquals("TrialEndedShort", api(401))

        r.cloudOn()
        r.service.on("GET /cloud/account", account("Free"), account("Pro"))
        Cloud.refresh()
        fun cloud(status: Int, code: String, message: String? = null) = Ai.friendlyError(CloudException(status, code, message))
        assertEquals("SignedOut", cloud(401, "http_401"))
        assertEquals("CloudQuota", cloud(429, "quota"))
        assertEquals("CloudRate", cloud(429, "http_429"))
        assertEquals("CloudLocked", cloud(403, "locked"))
        assertEquals("ServiceDown", cloud(503, "http_503"))
        // An unknown cloud code shows the server's message when there is one, else Unexpected.
        assertEquals("Try again tomorrow", cloud(400, "odd", "Try again tomorrow"))
        assertEquals("Unexpected", cloud(400, "odd"))
        Cloud.refresh()
        // After the second refresh the account is Pro, and a 402 quota error reads as the
        // paid-plan variant.
        assertEquals("CloudQuotaPaid", cloud(402, "quota"))
    }

    @Test fun cloudRenewsADeadSessionAndRetriesOnce() = runTest {
        val r = rig()
        // The first rewrite is refused with 401; a session call returns "fresh", which is stored
        // and used for the single repeat.
        r.cloudOn(token = "stale")
        val refused = json("""{"error":"signed_out"}""", 401)
        r.service.on("POST /cloud/session", json("""{"token":"fresh"}"""))
        r.service.on("POST /cloud/rewrite", refused, json("""{"text":"Fixed text"}"""))
        assertEquals("Fixed text", Ai.rewrite(Cloud.Rewrite.Proofread, "fixd text"))
        assertEquals(listOf("Bearer stale", "Bearer fresh"), r.service.to("/cloud/rewrite").map { it.getHeader("Authorization") })
        assertEquals("fresh", r.settings.cloudToken)

        r.service.calls.clear()
        // Now every rewrite is refused: there is one retry, two requests in all, and the 401
        // CloudException reaches the caller.
        r.service.on("POST /cloud/rewrite", refused)
        val e = assertFailsWith<CloudException> { Ai.rewrite(Cloud.Rewrite.Proofread, "fixd text") }
        assertEquals(401, e.status)
        assertEquals(2, r.service.to("/cloud/rewrite").size)
    }

    @Test fun silenceStopsATakeAfterSpeechAndTheCapStopsOneWithoutAutoStop() = runTest {
        val r = rig()
        r.settings.silenceStopSec = 2
        r.service.on("POST /v1/audio/transcriptions", heard("ok"))
        // Start of the current take on the clock; the level script reads it, so resetting it moves
        // the speech window to the second take.
        var since = 0L
        // Quiet, one second of speech from 0.5 s, then quiet again.
        r.recorder.level = { if ((Engine.clock() - since) in 500L until 1500L) 0.6f else 0.05f }

        r.controller.start()
        r.controller.state.first { it is Recording }
        r.controller.state.first { it is Success }
        // Last speech at 1450 ms; stopped once more than 2 s of silence followed it.
        assertEquals(3500L, r.recorder.stoppedAt!! - since)

        since = currentTime
        r.recorder.maxDurationMs = 5000
        // With the silence stop off and the cap at 5000 ms, the take runs until the cap, 5000 ms
        // after its start.
        r.controller.start(autoStop = false)
        r.controller.state.first { it is Recording }
        r.controller.state.first { it is Success }
        assertEquals(5000L, r.recorder.stoppedAt!! - since)
    }

    @Test fun steadyNoiseIsNoSpeechAndCancelsTheTake() = runTest {
        val r = rig()
        r.settings.silenceStopSec = 2
        // Above the 0.22 speech bar, but the noise floor follows it up.
        r.recorder.level = { 0.3f }
        r.controller.start()
        val error = r.controller.state.first { it is DictationState.Error } as DictationState.Error
        assertEquals("NoSpeechHeard", error.message)
        // The take is cancelled, not stopped, so no audio is uploaded and no request is made.
        assertTrue(r.recorder.cancelled)
        assertEquals(9050L, currentTime)
        assertTrue(r.service.calls.isEmpty())
    }
}
