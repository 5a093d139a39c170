package com.renveza.appvoice.engine

/**
 * Turning a rewrite of ours into a rule. Given what we inserted and what the user left behind,
 * recover the phrase they turned it into. Conservative because a bad rule corrupts every future
 * dictation; pure so the false-positive cases below can be checked without a device.
 */
object Learning {

    private val PUNCT = ".,!?:;\"'()״׳-–".toCharArray()
    private fun tokens(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
    private fun norm(w: String) = w.trim(*PUNCT).lowercase()

    /**
     * The replacement if [before]→[after] is a real edit of [inserted]; null if it is our fix,
     * a selection cleanup, or something the user typed themselves.
     */
    fun findCorrection(before: String, after: String, inserted: String, skip: Set<String>): String? {
        val bt = tokens(before)
        val at = tokens(after)

        var p = 0
        // Common leading words; compared after norm, so "Hello," and "hello" still count as equal.
        while (p < bt.size && p < at.size && norm(bt[p]) == norm(at[p])) p++
        var s = 0
        // Common trailing words, bounded by size - p so the suffix never overlaps the prefix
        // already matched.
        while (s < bt.size - p && s < at.size - p &&
            norm(bt[bt.size - 1 - s]) == norm(at[at.size - 1 - s])
        ) s++

        val removed = bt.subList(p, bt.size - s)
        val added = at.subList(p, at.size - s)
        if (removed.isEmpty() || added.isEmpty()) return null // deletion, not a correction
        // Example: a changed span of three words for two is kept; five removed words are not.
        if (removed.size > 4 || added.size > 3) return null   // too structural to be a slip

        // Only correct the user's own words: require that something we actually inserted is gone.
        // This is what rejects text that was there before dictating.
        val ours = tokens(inserted).map { norm(it) }.toSet()
        // Compared as normalized sets, so a removed word counts even if it appeared elsewhere in
        // the insert.
        if (removed.none { norm(it) in ours }) return null

        // Punctuation is trimmed per word, so "Foo," becomes "Foo" before the length and letter
        // checks.
        val phrase = added.joinToString(" ") { it.trim(*PUNCT) }.trim()
        if (phrase.length < 2 || phrase.length > 40) return null
        if (phrase.none { it.isLetter() }) return null

        // What it reverted to was already ours; not a new term.
        if (norm(phrase) == removed.joinToString(" ") { norm(it) }) return null

        // Spelling cleanup (missing האפוסטרוף, writing initialisms), not vocabulary.
        if (removed.size == 1 && added.size == 1 && phrase.length >= 5 &&
            dist(norm(removed[0]), norm(phrase)) <= 1
        ) return null

        // The skip set is matched ignoring case.
        if (skip.any { it.equals(phrase, true) }) return null
        return phrase
    }

    /**
     * Levenshtein distance using one rolling row; prev holds the diagonal cell from the previous
     * row.
     */
    private fun dist(a: String, b: String): Int {
        val d = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = d[0]
            d[0] = i
            for (j in 1..b.length) {
                val t = d[j]
                // Deletion, insertion, then substitution at cost 0 on a match; "kitten" to
                // "sitten" gives 1.
                d[j] = minOf(d[j] + 1, d[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
                prev = t
            }
        }
        return d[b.length]
    }
}
