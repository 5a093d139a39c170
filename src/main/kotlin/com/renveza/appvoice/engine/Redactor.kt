package com.renveza.appvoice.engine

/**
 * Replaces card numbers (Luhn-valid), IBANs, values right after a
 * secret-keyword (cvv/cvc/pin/password/otp/סיסמה/קוד…) and long digit runs
 * with tokens like [#1], so [Protected.restore] can put the real values back
 * into the output untouched.
 */
object Redactor {
    // 13–19 digits, optionally separated by spaces or dashes; only Luhn-valid
    // matches are hidden
    private val CARD = Regex("(?<![\\d#])(?:\\d[ -]?){12,18}\\d(?!\\d)")
    private val IBAN = Regex("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]){11,30}\\b")
    private val AFTER_KEYWORD = Regex(
        // banking/auth secret keywords
        "(?i)(?<![a-z])(cvv|cvc|pin|password|passcode|otp|סיסמה|סיסמא|קוד)(?![a-z])" +
            "(\\s*[:=\\-]?\\s*)([^\\s\\[]+)",
    )
    /**
     * Runs touching '.', ',', ':' or '/' are left alone, so decimals, times and dates are not
     * hidden.
     */
    private val DIGITS = Regex("(?<![\\d.,:/#])\\d{6,}(?![\\d.,:/])")

    private fun token(i: Int) = "[#${i + 1}]"

    /** Result of [protect]; restore on the final output. */
    class Protected(
        /** The protected strings, in the order they were passed to [protect]. */
        val parts: List<String>,
        private val originals: List<String>,
    ) {
        /** Single-string convenience ([protect]'s first part). */
        val text get() = parts[0]
        val count get() = originals.size
        /** Puts the original values back into the corresponding token positions. */
        fun restore(out: String): String {
            var r = out
            // Replacing in index order means [#1] never matches inside [#10], because the closing
            // bracket is part of the token.
            originals.forEachIndexed { i, o -> r = r.replace(token(i), o) }
            return r
        }
    }

    /** Redacts the SAME token mapping across several strings, so one restore
     *  pass rebuilds all of them. */
    fun protect(vararg parts: String): Protected {
        val originals = mutableListOf<String>()
        fun hide(s: String): String {
            originals.add(s)
            return token(originals.size - 1)
        }
        val out = parts.map { p ->
            var t = CARD.replace(p) { m -> if (luhn(m.value)) hide(m.value) else m.value }
            t = IBAN.replace(t) { hide(it.value) }
            // An English keyword counts only as a word of its own, so "pin" in "spinning" hides nothing.
            t = AFTER_KEYWORD.replace(t) { m ->
                // the value class excludes "[", so tokens hidden earlier are
                // not hidden again
                m.groupValues[1] + m.groupValues[2] + hide(m.groupValues[3])
            }
            // The last expression of the lambda is the protected string for this part.
            DIGITS.replace(t) { hide(it.value) }
        }
        return Protected(out, originals)
    }

    fun redact(text: String): String = protect(text).text

    /** True when anything sensitive was found. */
    fun hasSensitive(text: String): Boolean = protect(text).count > 0

    private fun luhn(s: String): Boolean {
        val d = s.filter { it.isDigit() }
        // Checked after stripping separators because the regex counts spaces and dashes.
        if (d.length !in 13..19) return false
        var sum = 0
        d.reversed().forEachIndexed { i, c ->
            var n = c - '0'
            // Every second digit from the right is doubled; 7 becomes 14, then 5.
            if (i % 2 == 1) { n *= 2; if (n > 9) n -= 9 }
            sum += n
        }
        return sum % 10 == 0
    }
}
