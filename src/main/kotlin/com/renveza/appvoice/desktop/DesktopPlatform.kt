/*
 * Supplies the dictation engine's platform hooks on the desktop: it gates start and stop sounds on
 * the current preferences, creates a new recorder and PCM source on each request, and forwards
 * reminders, notes and tasks to DesktopMemory.
 */
package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.AudioCapture
import com.renveza.appvoice.engine.DictationPlatform
import com.renveza.appvoice.engine.Feature
import com.renveza.appvoice.engine.PcmSource
import com.renveza.appvoice.engine.Reminder
import com.renveza.appvoice.engine.TaskSuggestion
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Desktop implementation of [DictationPlatform]. */
class DesktopPlatform(
    private val scope: CoroutineScope,
    private val onOpenPro: (Feature) -> Unit,
    private val onRecordingEnded: () -> Unit = {},
) : DictationPlatform {

    override val cacheDir: File get() = AppDirs.cache
    override fun micAllowed(): Boolean = true
    // Preferences are read again on every call, so a change to the sounds setting applies to the
    // next recording.
    override suspend fun beforeRecording() { if ((DesktopSettings.prefs.value).sounds) Sounds.start() }
    // onRecordingEnded runs even when sounds are turned off.
    override fun afterRecording() { if ((DesktopSettings.prefs.value).sounds) Sounds.stop(); onRecordingEnded() }
    override fun openPro(feature: Feature) = onOpenPro(feature)
    // Every recorder shares the scope passed to this class.
    override fun newRecorder(): AudioCapture = WavCapture(scope)
    override fun newPcmSource(): PcmSource = JavaSoundSource()

    override val canRemind: Boolean get() = true
    override fun addReminder(reminder: Reminder): Boolean = DesktopMemory.addReminder(reminder)
    override fun openCalendar(reminder: Reminder): Boolean = DesktopMemory.openCalendar(reminder)
    override fun saveNote(text: String): Boolean = DesktopMemory.addNote(text)
    override fun notes(): List<String> = DesktopMemory.notes()
    override suspend fun notesFor(question: String): List<String> = DesktopMemory.forQuestion(question)
    // Reports true whatever addTasks returns.
    override fun addTasks(tasks: List<TaskSuggestion>): Boolean =
        DesktopMemory.addTasks(tasks).let { true }
}
