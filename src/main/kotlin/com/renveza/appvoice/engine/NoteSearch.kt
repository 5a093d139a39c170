package com.renveza.appvoice.engine

/**
 * Which notes go along with a question: the most similar ones by meaning, plus the most
 * recent ones and any note that has no vector yet, since ranking alone would never show those.
 */
internal object NoteSearch {

    const val CLOSEST = 12
    const val NEWEST = 5

    /**
     * Picks up to [closest] notes by similarity, then adds the [newest] most recent and every
     * note without a vector - deduplicated, most similar first. Notes must arrive newest-first.
     */
    fun pick(
        question: FloatArray?,
        notes: List<Pair<String, FloatArray?>>,
        closest: Int = CLOSEST,
        newest: Int = NEWEST,
    ): List<String> {
        // No question vector: nothing to rank by, so take the most recent notes.
        if (question == null) return notes.take(closest + newest).map { it.first }
        // Indexes are kept instead of texts so two notes with the same wording are still told
        // apart by distinct().
        val byMeaning =
            notes.withIndex()
                .filter { (_, note) -> note.second != null } // not yet embedded: recency's problem
                .sortedByDescending { (_, note) -> dot(question, note.second!!) }
                .take(closest)
                .map { it.index }
        // The newest few always go in, and so does every note that ranking couldn't see.
        val recent = notes.indices.filter { i -> i < newest || notes[i].second == null }
        // Similar notes come first; distinct() keeps the first copy, so a recent note that also
        // ranks keeps its ranked place.
        return (byMeaning + recent).distinct().map { notes[it].first }
    }

    /**
     * With vectors of different lengths only the shared prefix counts, so [1,2,3]·[4,5] = 1*4 +
     * 2*5 = 14; this is plain dot product, equal to cosine only for unit-length vectors.
     */
    fun dot(a: FloatArray, b: FloatArray): Float {
        var sum = 0f
        for (i in 0 until minOf(a.size, b.size)) sum += a[i] * b[i]
        return sum
    }
}
