package com.renveza.appvoice.engine

import java.io.File

/**
 * The platform's side of the dictation pipeline: the recorder factory, the mic check, the
 * recording hooks and the Pro screen, plus where reminders, notes and tasks are kept.
 */
interface DictationPlatform {
    /** Where recordings are written. */
    val cacheDir: File

    /** Whether the app may use the microphone. */
    fun micAllowed(): Boolean

    /** Runs before a recording starts (e.g. the start sound). */
    suspend fun beforeRecording()

    /** Runs when a recording ends; always paired with [beforeRecording]. */
    fun afterRecording()

    /** Opens the Pro screen for a feature the plan lacks. */
    fun openPro(feature: Feature)

    /** A fresh recorder for a batch take. */
    fun newRecorder(): AudioCapture

    /** A fresh PCM source for a live take. */
    fun newPcmSource(): PcmSource

    /** Whether reminders and notes can be kept here. Defaults to false. */
    val canRemind: Boolean get() = false

    /** Adds a reminder; false when it could not be added. */
    fun addReminder(reminder: Reminder): Boolean = false

    /** Opens the calendar with an event filled in; false when it could not. */
    fun openCalendar(reminder: Reminder): Boolean = false

    /** Keeps a note; false when it could not be saved. */
    fun saveNote(text: String): Boolean = false

    /** Every kept note. Defaults to none. */
    fun notes(): List<String> = emptyList()

    /** The kept notes that may answer [question], most relevant first. Defaults to none. */
    suspend fun notesFor(question: String): List<String> = emptyList()

    /** Adds tasks; false when they could not be added. */
    fun addTasks(tasks: List<TaskSuggestion>): Boolean = false
}
