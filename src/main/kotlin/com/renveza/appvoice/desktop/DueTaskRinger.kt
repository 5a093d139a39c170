package com.renveza.appvoice.desktop

import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Every 15 seconds, marks open tasks that are due as rung and emits each of them once. */
internal class DueTaskRinger : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // Read once per pass, so every task in the same pass is compared against one instant.
            val now = LocalDateTime.now()
            // Marking inside the lock keeps two passes from both picking the same task, so each
            // one fires once.
            val fired = synchronized(DesktopMemory) {
                // Only tasks with a due time at or before now that are still open and not yet rung
                // qualify.
                DesktopMemory._items.value.filter { it.kind == DesktopMemory.Kind.Task && !it.done && !it.rang && it.due != null && !it.due.isAfter(now) }
                    .also { hit -> hit.forEach { i -> DesktopMemory.update(i.id) { it.copy(rang = true) } } }
            }
            // Emitting outside the lock; tryEmit drops the item if the flow cannot take it, and it
            // stays marked as rung.
            fired.forEach { DesktopMemory._due.tryEmit(it) }
            // The sleep follows the emit, so a task can ring up to about 15 seconds after its due
            // time.
            delay(15_000)
        }
    }
}
