package com.renveza.appvoice.engine

/**
 * Recognises spoken "remember that ..." requests and spoken questions, in Hebrew and English.
 * Only an explicit cue right at the start counts as a note request.
 */
internal object Notes {

    /** The note, or null when this isn't a request to remember anything. */
    fun noteRequest(spoken: String): String? {
        // Leading quotes aren't part of the thought.
        val t = spoken.trim().trimStart('"', '\'', '\u05F4', '\u201C')
        // Lowercasing leaves Hebrew unchanged and only keeps the English cues case-free; the match
        // range still fits t because lowercasing these letters keeps the length.
        val lower = t.lowercase()
        val before = NOTE.find(lower) ?: return null
        // Keep the ORIGINAL casing: a note is remembered in the words the user said.
        val kept = t.substring(before.range.last + 1).trim()
        // Colons and commas left after the separator are dropped too, as in "remember that: milk".
        val text = kept.trim('"', '\u05F4', '\u201C', '\u201D').trimStart(':', ',', ' ')
        // A leading ש ("that") glued to the next word isn't part of the note.
        // After a cue that ends in "לי" or "את" the note itself follows, so a ש there starts its first word.
        val cleaned = if (SHE_THAT.containsMatchIn(text) && !OBJECT_CUE.containsMatchIn(before.value)) text.substring(1) else text
        // A cue with nothing after it gives null, the same as no cue at all.
        return if (cleaned.isBlank()) null else cleaned
    }

    /**
     * True when the spoken text reads as a question: it ends with '?' or starts with a
     * question word from a small fixed set, in Hebrew or English.
     */
    fun looksLikeQuestion(spoken: String): Boolean {
        val t = spoken.trim().lowercase()
        // The question word must be followed by a space, a comma or the end, so words that only
        // begin with "what" or "who" don't count.
        return t.endsWith("?") || QUESTION.containsMatchIn(t)
    }

    // A question word at the START of the (lowercase) text.
    private val QUESTION = Regex(
        """^(?:\u05de\u05d4|\u05d0\u05d9\u05e4\u05d4|\u05de\u05ea\u05d9|\u05de\u05d9|\u05db\u05de\u05d4|\u05d0\u05d9\u05d6\u05d4|\u05d0\u05d9\u05d6\u05d5|\u05d4\u05d0\u05dd|\u05dc\u05de\u05d4|what|where|when|who|which|how much|how many|did i|do i)(?:[ ,]|$)""",
    )

    /**
     * This is applied to the text after the cue, where a joined ש is taken as "that" rather than
     * part of the word.
     */
    private val SHE_THAT = Regex("""^\u05e9[\u05d4\u05d0\u05d9]""") // ש followed by ה, א or י

    // A cue that ends in "לי" (for me) or "את" (the object marker).
    private val OBJECT_CUE = Regex("""(?:\u05dc\u05d9|\u05d0\u05ea)[ :,]$""")

    // One cue grammar, two languages, optionally after "please": the cue must be followed by a
    // space, colon or comma.
    private val NOTE = Regex(
        "^(?:(?:\u05d1\u05d1\u05e7\u05e9\u05d4|\u05d9\u05d0\u05dc\u05dc\u05d4|please)[, ]+)?" +
            "(?:\u05ea\u05e8\u05e9\u05d5\u05dd(?:\u05d9)? \u05dc\u05d9(?: \u05d0\u05ea)?|" +
            "\u05ea\u05e8\u05e9\u05d5\u05dd(?:\u05d9)?(?= \u05e9)|" +
            "\u05ea\u05e8\u05e9\u05d5\u05dd(?:\u05d9)? \u05d0\u05ea|" +
            "\u05ea\u05d6\u05db\u05d5\u05e8(?:\u05d9)?(?= \u05e9)|" +
            "\u05ea\u05e9\u05de\u05d5\u05e8(?:\u05d9)? \u05dc\u05d9(?: \u05d0\u05ea)?|" +
            "\u05e8\u05e9\u05d5\u05dd \u05dc\u05d9|" +
            "remember that|note that|write down that|write down)[ :,]",
    )
}
