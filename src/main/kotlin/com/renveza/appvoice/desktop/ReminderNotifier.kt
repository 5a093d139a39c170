/*
 * Acts as a flow collector: every emitted reminder item becomes one tray notification, titled with
 * the translated reminder heading plus the due time.
 */
package com.renveza.appvoice.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.renveza.appvoice.desktop.ui.whenText
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows a fired reminder as a tray notification, with a sound when sounds are enabled.
 */
internal class ReminderNotifier(private val trayState: TrayState) :
    FlowCollector<DesktopMemory.Item> {
    override suspend fun emit(value: DesktopMemory.Item) {
        // With no due date this is empty, so the title stays bare, without the separator.
        val time = value.due?.let { whenText(it) }.orEmpty()
        trayState.sendNotification(
            Notification(
                tr("desk_reminder_title") + if (time.isEmpty()) "" else " · $time",
                value.text,
                Notification.Type.Info,
            ),
        )
        if (DesktopSettings.prefs.value.sounds) Sounds.start()
    }
}
