/*
 * Signs a desktop user in with Google through an OAuth authorization-code flow with PKCE, then
 * passes the ID token to Cloud. signIn starts a loopback HTTP server, opens the browser at the
 * authorization URL and waits on a CompletableDeferred, which the server's handler completes with
 * the returned code or an error. exchange trades that code for the token. The verifier and
 * redirect URI must be identical in both requests.
 */
package com.renveza.appvoice.desktop

import com.sun.net.httpserver.HttpServer
import com.renveza.appvoice.engine.Cloud
import java.awt.Desktop
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Google sign-in via a PKCE auth-code exchange against Google's token endpoint (with the
 * client_secret), then the ID token goes to [Cloud.signInWithGoogle]. Uses a tiny loopback
 * HTTP server (com.sun.net.httpserver.HttpServer) to catch the redirect.
 */
object GoogleAuth {
    /** Only when the BuildInfo has a Google client ID AND cloud sync is enabled. */
    val available: Boolean
        get() = Cloud.enabled && BuildInfo.googleClientId.isNotBlank()

    /** Opens the system browser, catches the loopback redirect, exchanges the code, and signs in.
     *  Throws on failure. */
    suspend fun signIn() {
        // 48 random bytes encode to a 64-character PKCE verifier.
        val verifier = token(48)
        // The S256 challenge is the verifier's SHA-256 digest as unpadded base64url.
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // 16 bytes give a 22-character state value, which the handler checks on the redirect.
        val state = token(16)
        val code = CompletableDeferred<String>()

        // Port 0 lets the OS choose a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val redirect = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { ex ->
            val q = query(ex.requestURI.rawQuery ?: "")
            // Requests with neither code nor error get an empty 404 and leave the deferred
            // pending.
            if (q["code"] == null && q["error"] == null) {           // stray request
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            // A code with a wrong or missing state counts as failure: the deferred fails with the
            // error parameter, or with sign_in_failed.
            val ok = q["state"] == state && q["code"] != null
            val html = donePage(ok).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, html.size.toLong())
            ex.responseBody.use { it.write(html) }
            // Only the first completion takes effect, so later redirects still get a page but
            // cannot change what await returns.
            if (ok) code.complete(q["code"]!!) else code.completeExceptionally(IllegalStateException(q["error"] ?: "sign_in_failed"))
        }
        server.start()
        try {
            val params = listOf(
                "client_id" to BuildInfo.googleClientId,
                "redirect_uri" to redirect,
                "response_type" to "code",
                "scope" to "openid email profile",
                "code_challenge" to challenge,
                "code_challenge_method" to "S256",
                "state" to state,
                "prompt" to "select_account",
            )
            val authUrl = BuildInfo.googleAuthUrl + "?" +
                params.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, Charsets.UTF_8) }
            Desktop.getDesktop().browse(URI(authUrl))

            // 5 * 60_000 ms is five minutes. On expiry withTimeout throws, and the finally block
            // still stops the server.
            val authCode = withTimeout(5 * 60_000) { code.await() }
            val idToken = exchange(authCode, verifier, redirect)
            Cloud.signInWithGoogle(idToken)
        } finally {
            server.stop(0)
        }
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher and returns the reply's id_token,
     * otherwise throwing IllegalStateException with the reply's error code or token_failed.
     */
    private suspend fun exchange(code: String, verifier: String, redirect: String): String =
        withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
                .add("code", code)
                .add("client_id", BuildInfo.googleClientId)
                .add("client_secret", BuildInfo.googleClientSecret)
                .add("code_verifier", verifier)
                .add("redirect_uri", redirect)
                .add("grant_type", "authorization_code")
                .build()
            http.newCall(Request.Builder().url(BuildInfo.googleTokenUrl).post(form).build())
                .execute().use { res ->
                    val body = res.body?.string().orEmpty()
                    // A blank body is parsed as {}, so a missing token takes the error path
                    // instead of causing a JSON parse exception.
                    val json = JSONObject(body.ifBlank { "{}" })
                    json.optString("id_token").ifBlank {
                        error(json.optString("error", "token_failed"))
                    }
                }
        }

    private val http = OkHttpClient()
    private val rng = SecureRandom()

    /**
     * Fills a buffer of the given size from the shared SecureRandom and encodes it as unpadded
     * base64url.
     */
    private fun token(bytes: Int): String = ByteArray(bytes).also(rng::nextBytes).let(::b64)
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Pieces without '=' are dropped, a repeated key keeps its last value, and an empty query
     * yields an empty map.
     */
    private fun query(raw: String): Map<String, String> =
        raw.split('&').filter { '=' in it }.associate {
            // limit = 2 keeps later '=' characters in the value, so "a=b=c" maps a to "b=c".
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    /**
     * Builds the tab page, in Hebrew and right-to-left when Strings.hebrew is set. ok selects the
     * title, the text and the dot colour.
     */
    private fun donePage(ok: Boolean): String {
        val he = Strings.hebrew
        val title = if (ok) (if (he) "התחברת" else "You're signed in") else (if (he) "הכניסה לא הושלמה" else "Sign-in didn't finish")
        val body = if (ok) (if (he) "אפשר לסגור את הלשונית ולחזור ל-YVoice." else "You can close this tab and go back to YVoice.")
                   else (if (he) "חזרו ל-YVoice ונסו שוב." else "Go back to YVoice and try again.")
        return """<!doctype html><html dir="${if (he) "rtl" else "ltr"}"><head><meta charset="utf-8"><title>YVoice</title>
<link href="https://fonts.googleapis.com/css2?family=IBM+Plex+Sans+Hebrew:wght@400;500&family=Noto+Sans+Hebrew:wght@200&display=swap" rel="stylesheet">
<style>body{margin:0;min-height:100vh;display:grid;place-items:center;background:#fff;color:#0B0B0C;font-family:'IBM Plex Sans Hebrew',system-ui,sans-serif}
@media (prefers-color-scheme:dark){body{background:#0A0A0B;color:#F4F4F5}p{color:#A1A1A8!important}}
main{text-align:center;padding:24px}h1{font-family:'Noto Sans Hebrew',sans-serif;font-weight:200;font-size:56px;letter-spacing:-.02em;margin:18px 0 8px}
p{color:#5C5C61;font-size:17px;margin:0}.dot{width:10px;height:10px;border-radius:50%;background:${if (ok) "#2F9E6A" else "#D13438"};margin:0 auto}</style></head>
<body><main><div class="dot"></div><h1>$title</h1><p>$body</p></main></body></html>"""
    }
}
