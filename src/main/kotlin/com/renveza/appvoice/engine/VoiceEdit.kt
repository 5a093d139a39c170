package com.renveza.appvoice.engine

/**
 * Parses spoken edit commands (Hebrew + English) into an intent and applies it to text.
 * Pure and offline.
 */
object VoiceEdit {

    sealed interface Command

    /** Replace any [from] with its paired [to]; first candidate found in the text wins. */
    data class Replace(val candidates: List<Pair<String, String>>) : Command

    /** Delete the last occurrence of [word]. */
    data class DeleteWord(val word: String) : Command

    data object DeleteLastWord : Command

    data object DeleteLastSentence : Command

    data object ClearAll : Command

    /** Append [suffix]; if [replacesEndPunctuation] (voice punctuation), trim trailing
     * .,!?;: first so it attaches ("שלום" + "." -> "שלום."), like real dictation. */
    data class Append(val suffix: String, val replacesEndPunctuation: Boolean = false) : Command

    sealed interface Result
    /** [text] is the new source text. */
    data class Text(val text: String) : Result
    /** The target of a replace/delete wasn't in the text. */
    data class NotFound(val word: String) : Result

    /**
     * Shared by the DELETE pattern; SIMPLE repeats the same verb list inline.
     */
    private const val DEL =
        "(?:תמחק|תמחקי|תמחקו|תמחוק|מחק|מחקי|תוריד|תורידי|הורד|delete|remove|erase)"
    /**
     * Optional as a whole, so bare "comma" or "פסיק" also matches.
     */
    private const val ADD =
        "(?:(?:תוסיף|תוסיפי|הוסף|תשים|תשימי|שים|add|put|insert)(?: (?:a|an))? )?"
    private const val REPL =
        "(?:תחליף|תחליפי|החלף|תשנה|תשני|שנה|replace|change)"

    private val SIMPLE: List<Pair<Regex, Command>> = listOf(
        re("^(?:(?:תמחק|תמחקי|תמחקו|תמחוק|מחק|מחקי|תוריד|תורידי|הורד|delete|remove|erase)|תבטל|תבטלי|בטל|clear)(?: את)? (?:הכל|הכול|כל הטקסט|everything|all|all the text|it all)$") to ClearAll,
        re("^(?:תמחק|תמחקי|תמחקו|תמחוק|מחק|מחקי|תוריד|תורידי|הורד|delete|remove|erase)(?: את)? (?:ה)?משפט (?:ה)?אחרון$") to DeleteLastSentence,
        re("^(?:תמחק|תמחקי|תמחקו|תמחוק|מחק|מחקי|תוריד|תורידי|הורד|delete|remove|erase) (?:the )?last sentence$") to DeleteLastSentence,
        re("^(?:תמחק|תמחקי|תמחקו|תמחוק|מחק|מחקי|תוריד|תורידי|הורד|delete|remove|erase)(?: את)? (?:ה)?מילה (?:ה)?אחרונה$") to DeleteLastWord,
        re("^(?:תמחק|תמחקי|תמחקו|תמחוק|מחק|מחקי|תוריד|תורידי|הורד|delete|remove|erase) (?:the )?last word$") to DeleteLastWord,
        // Line breaks: only the whole phrase counts as a command.
        re("^(?:שורה חדשה|ירידת שורה|תרד שורה|רד שורה|new line|newline|next line)$") to Append("\n"),
        re("^(?:פסקה חדשה|new paragraph)$") to Append("\n\n"),
        // Punctuation, only as the whole utterance (optionally after an "add" verb).
        re("^${ADD}(?:סימן שאלה|question mark)$") to Append("?", true),
        re("^${ADD}(?:סימן קריאה|exclamation mark|exclamation point)$") to Append("!", true),
        re("^${ADD}(?:נקודה|period|full stop)$") to Append(".", true),
        re("^${ADD}(?:פסיק|comma)$") to Append(","),
    )

    private val DELETE =
        re("^$DEL(?: את)?(?: (?:ה)?מילה| the word| the)? (.+)$")
    private val REPLACE =
        re("^$REPL(?: את)?(?: (?:ה)?מילה| the word)? (.+)$")
    private val INSTEAD =
        re("^(?:במקום|instead of) (.+?) (?:תכתוב|תכתבי|כתוב|תרשום|תרשמי|תשים|תשימי|write|put) (.+)$")
    /**
     * Spaces on both sides keep "to" inside words like "tomato" from splitting.
     */
    private val EN_SPLIT = re(" (?:with|to|into) ")

    /** Null = not a command (type it literally). */
    fun parse(spoken: String): Command? {
        val s = normalize(spoken)
        // Over MAX_WORDS words is treated as dictated content, even if it starts with a command
        // verb.
        if (s.isEmpty() || s.split(' ').size > MAX_WORDS) return null
        // SIMPLE is checked before DELETE, so "delete last word" becomes DeleteLastWord rather
        // than DeleteWord("last word").
        SIMPLE.firstOrNull { it.first.matches(s) }?.let { return it.second }

        // Replace runs before delete; a phrase matching neither falls through to null and is typed
        // as content.
        replaceOf(s)?.let { return it }

        DELETE.matchEntire(s)?.let { m ->
            unquote(m.groupValues[1]).takeIf { it.isNotEmpty() && it.split(' ').size <= MAX_TARGET_WORDS }
                ?.let { return DeleteWord(it) }
        }
        return null
    }

    /** Applies [command] to [text]; [NotFound] when the target isn't in the text. */
    fun apply(command: Command, text: String): Result = when (command) {
        is Replace -> command.candidates.firstNotNullOfOrNull { (from, to) ->
            lastIndexOf(text, from)?.let { i ->
                Text(text.substring(0, i) + to + text.substring(i + from.length))
            }
        } ?: NotFound(command.candidates.first().first)

        is DeleteWord -> lastIndexOf(text, command.word)?.let { i ->
            val before = text.substring(0, i)
            val after = text.substring(i + command.word.length)
            // Swallow the delimiter on exactly one side so no double space survives.
            val joined = if (before.endsWith(' ') &&
                (after.isEmpty() || after.first().isWhitespace() || after.first() in ".,!?")
            ) before.dropLast(1) + after else before + after
            Text(joined)
        } ?: NotFound(command.word)

        // Trims first so trailing spaces don't count as the last word; "one two " becomes "one".
        DeleteLastWord -> Text(text.trimEnd().replace(Regex("\\s*\\S+$"), ""))

        DeleteLastSentence -> Text(deleteLastSentence(text))

        ClearAll -> Text("")

        is Append -> {
            val base = text.trimEnd().let {
                // Only voice periods, question and exclamation marks set this; a comma appends
                // after existing punctuation.
                if (command.replacesEndPunctuation) it.trimEnd('.', ',', '!', '?', ';', ':') else it
            }
            Text(base + command.suffix)
        }
    }

    // Commands are short; long utterances are content, not commands.
    private const val MAX_WORDS = 12
    /**
     * Edit targets longer than this are rejected as implausible commands.
     */
    private const val MAX_TARGET_WORDS = 5

    private fun re(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    private fun replaceOf(s: String): Replace? {
        // The "instead of X write Y" form is fully delimited, so it yields exactly one candidate
        // and skips the split heuristics.
        INSTEAD.matchEntire(s)?.let {
            return Replace(listOf(unquote(it.groupValues[1]) to unquote(it.groupValues[2])))
        }
        val body = REPLACE.matchEntire(s)?.groupValues?.get(1) ?: return null
        val candidates = ArrayList<Pair<String, String>>()
        // Every English "with"/"to"/"into" split and every Hebrew ב/ל split is a candidate.
        EN_SPLIT.findAll(body).forEach {
            // For "cat with dog" this adds ("cat", "dog"); a body with two connectors adds one
            // pair per connector.
            candidates.add(body.substring(0, it.range.first) to body.substring(it.range.last + 1))
        }
        val words = body.split(' ')
        // Starts at 1 so the "from" side is never empty; each split point adds its own candidate,
        // and apply takes the first one whose "from" occurs in the text.
        for (i in 1 until words.size) when {
            words[i] == "ב" || words[i] == "ל" || words[i] == "במילה" || words[i] == "למילה" ->
                candidates.add(words.take(i).joinToString(" ") to words.drop(i + 1).joinToString(" "))
            words[i].length > 1 && (words[i][0] == 'ב' || words[i][0] == 'ל') -> {
                // A prefixed word like "לחתול" yields the candidate target "חתול"; a hyphen or
                // maqaf after the prefix is dropped too.
                val first = words[i].substring(1).trimStart('-', '־')
                candidates.add(
                    words.take(i).joinToString(" ") to
                        (listOf(first) + words.drop(i + 1)).joinToString(" ")
                )
            }
        }
        // Only bounded candidates: an over-long "from" can never be an edit target.
        val bounded = candidates.map { unquote(it.first) to unquote(it.second) }
            .filter { (f, t) -> f.isNotEmpty() && t.isNotEmpty() && f.split(' ').size <= MAX_TARGET_WORDS }
        return if (bounded.isEmpty()) null else Replace(bounded)
    }

    private fun normalize(spoken: String): String {
        // Trailing dictation punctuation is stripped so "delete everything." still matches the
        // anchored patterns.
        var s = spoken.trim().replace(Regex("\\s+"), " ").trim('.', ',', '!', '?', ':', ';', ' ')
        s = re("^(?:בבקשה|please|יאללה|okay|ok)[, ]+").replace(s, "")
        s = re("[, ]+(?:בבקשה|please)$").replace(s, "")
        return s.trim()
    }

    /**
     * Spoken quotes and stray commas or periods around a target are removed before matching.
     */
    private fun unquote(s: String): String =
        s.trim().trim('"', '\'', '״', '“', '”', '‘', '’', '׳', ',', '.').trim()

    /** Last occurrence as a whole token ("גן" must not hit inside "גנן"). */
    private fun lastIndexOf(text: String, word: String): Int? {
        if (word.isEmpty()) return null
        val boundary = Regex(
            "(?<![\\p{L}\\p{N}])" + Regex.escape(word) + "(?![\\p{L}\\p{N}])",
            RegexOption.IGNORE_CASE,
        )
        // Whole-token match wins, so "גן" in "גנן גן" resolves to the standalone "גן" at index 4,
        // not to the start of "גנן".
        boundary.findAll(text).lastOrNull()?.let { return it.range.first }
        // No whole-token match: the word is not in the text, even if a longer word holds it.
        return null
    }

    private fun deleteLastSentence(text: String): String {
        // Trailing terminators go first so the cut lands on the previous sentence's end; "A. B."
        // becomes "A.", and a single sentence becomes "".
        val body = text.trimEnd().trimEnd('.', '!', '?', '\n')
        val cut = body.indexOfLast { it == '.' || it == '!' || it == '?' || it == '\n' }
        return if (cut < 0) "" else body.substring(0, cut + 1)
    }
}
