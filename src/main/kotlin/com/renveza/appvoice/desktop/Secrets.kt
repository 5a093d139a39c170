/*
 * Encrypt turns a string into UTF-8 bytes, protects them through Crypt32Util, and Base64-encodes
 * the result; decrypt reverses those steps in the opposite order.
 */
package com.renveza.appvoice.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import kotlin.text.Charsets

/** Sensitive values encrypted with Windows DPAPI (per-user) before they touch disk. */
object Secrets {
    fun encrypt(plain: String): String {
        val enc = Crypt32Util.cryptProtectData(plain.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(enc)
    }

    /**
     * Returns null instead of throwing when the text is not valid Base64 or cannot be unprotected.
     */
    fun decrypt(encoded: String): String? =
        runCatching {
            val bytes = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(encoded))
            String(bytes, Charsets.UTF_8)
        }.getOrNull()
}
