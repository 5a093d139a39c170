package com.renveza.appvoice.engine

import org.json.JSONObject

/** Reads parts of the model's assist reply (the ASSIST / EXTRACT schema). */
object AssistResult {
    /**
     * The `tasks` array as suggestions: each `{"title", "start"}` with the title trimmed and a
     * blank one dropped; `start` is passed through unvalidated. No array gives an empty list.
     */
    fun tasksOf(o: JSONObject): List<TaskSuggestion> {
        val arr = o.optJSONArray("tasks") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val t = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing title reads as an empty string and is dropped like a blank one.
            val title = t.optString("title").trim().ifEmpty { return@mapNotNull null }
            // Missing, JSON null or blank start becomes null; the isNull check is needed because
            // optString turns a JSON null into the text "null".
            TaskSuggestion(title, t.optString("start").takeIf { !t.isNull("start") && it.isNotBlank() })
        }
    }
}
