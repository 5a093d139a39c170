package com.renveza.appvoice.engine

/**
 * A suggested task. [start] is an optional start hint, passed through
 * unvalidated.
 */
data class TaskSuggestion(val title: String, val start: String? = null)
