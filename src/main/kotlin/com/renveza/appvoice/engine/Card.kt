package com.renveza.appvoice.engine

/**
 * A result card the assistant shows: a reminder or event to create, an answer from the notes,
 * tasks to add, or a note to keep / that was kept. The buttons call
 * [DictationController.cardAction]; [primary] is what the card is for.
 */
data class Card(
    val kind: Kind,
    /** The answer or the note. */
    val text: String = "",
    /** The dictation the card came from; when set, [Action.AsMessage] inserts it instead. */
    val spoken: String? = null,
    val reminder: Reminder? = null,
    val tasks: List<TaskSuggestion> = emptyList(),
    /** For an answer: false when the notes did not hold it. */
    val found: Boolean = true,
) {
    enum class Kind { Reminder, Event, Answer, Tasks, Note, NoteKept }

    enum class Action { Create, OpenCalendar, AddAll, Keep, AsMessage, Close }

    /** The card's main action; null when it only informs, so the hotkey closes it. */
    val primary: Action?
        get() = when (kind) {
            Kind.Reminder -> Action.Create
            Kind.Event -> Action.OpenCalendar
            Kind.Tasks -> Action.AddAll
            Kind.Note -> Action.Keep
            // Each Kind maps to at most one Action; Close, AsMessage and AddAll-style extras are
            // never derived from any other kind.
            Kind.Answer, Kind.NoteKept -> null
        }

    /**
     * Any reminder kind other than Event yields a Reminder card; text and tasks keep their empty
     * defaults.
     */
    companion object {
        /** A reminder or event card for [reminder]; [spoken] is the dictation it was read from. */
        fun of(reminder: Reminder, spoken: String? = null): Card = Card(
            kind = if (reminder.kind == Reminder.Kind.Event) Kind.Event else Kind.Reminder,
            reminder = reminder,
            spoken = spoken,
        )
    }
}
