package com.renveza.appvoice.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a server action object to something the app can execute.
 * A request may carry several actions (`{"actions":[…]}`); a lone action object
 * is treated as a one-item list.
 */
sealed interface AgentAction {
    data class Write(val text: String) : AgentAction
    data class Remind(val reminder: Reminder) : AgentAction
    data class Note(val text: String) : AgentAction
    data class Answer(val text: String, val found: Boolean) : AgentAction
    data class Tasks(val tasks: List<TaskSuggestion>) : AgentAction
    data object Unknown : AgentAction

    companion object {
        /** All well-formed actions in a request — `{"actions":[…]}`, or a lone
         *  action treated as a one-item list. Unknown/malformed ones are dropped;
         *  an empty result is `[Unknown]`. */
        fun listOf(o: JSONObject): List<AgentAction> {
            // Without an "actions" array, the object itself becomes the only entry.
            val arr = o.optJSONArray("actions") ?: JSONArray().put(o)
            // Non-object entries are skipped and Unknown results removed, so one bad action
            // doesn't drop the others.
            val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::of) }
                .filterNot { it === Unknown }
            // Callers never get an empty list.
            return list.ifEmpty { listOf(Unknown) }
        }

        /**
         * A missing or blank type returns Unknown at once. Reminder parsing works on a copy, so
         * adding "kind" leaves the caller's object unchanged. An absent "found" defaults to true.
         */
        fun of(o: JSONObject): AgentAction = when (o.optString("type").ifBlank { return Unknown }) {
            // "event" and "reminder" both become a Reminder, with the spoken type as its kind.
            "reminder", "event" -> JSONObject(o.toString()).put("kind", o.optString("type"))
                .let(Reminder::fromJson)?.let(::Remind) ?: Unknown
            "write" -> o.optString("text").takeIf { it.isNotBlank() }
                ?.let { Write(it.trim()) } ?: Unknown
            "note" -> o.optString("note").trim()
                .takeIf { it.isNotEmpty() }?.let(::Note) ?: Unknown
            "answer" -> o.optString("answer").trim()
                .takeIf { it.isNotEmpty() }
                ?.let { Answer(it, o.optBoolean("found", true)) } ?: Unknown
            "tasks" -> AssistResult.tasksOf(o).takeIf { it.isNotEmpty() }?.let(::Tasks) ?: Unknown
            else -> Unknown
        }
    }
}
