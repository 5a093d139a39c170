package com.renveza.appvoice.desktop

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds

/**
 * Ensures only ONE instance of the app runs. A file lock on a shared lock file decides ownership; a
 * second launch drops a "show" request in a watched directory and exits, and the owner is notified
 * so it can surface its window.
 */
object SingleInstance {

    private val dir = File(AppDirs.local, "instance").apply { mkdirs() }
    private var lock: FileLock? = null

    /**
     * Claims the instance. Returns true when this process is the owner (carry on starting);
     * false when another instance already holds it and was asked to show its window (caller should exit).
     *
     * [onShow] is invoked for each "show" request received while owning.
     */
    fun claim(onShow: () -> Unit): Boolean {
        // The channel stays open for the process lifetime; closing it would release the lock.
        val channel = RandomAccessFile(File(dir, "lock"), "rw").channel
        // null → another process holds the exclusive lock.
        lock = runCatching { channel.tryLock() }.getOrNull()
        if (lock == null) {
            // nanoTime keeps file names distinct, so repeated launches each raise their own
            // request.
            File(dir, "show-${System.nanoTime()}").writeText("show")
            return false
        }
        // Owner: clear stale requests from before we launched, then watch for new ones.
        dir.listFiles { f -> f.name.startsWith("show-") }?.forEach { it.delete() }
        // Daemon thread, so the endless watch loop never keeps the JVM alive on exit.
        Thread({ watch(onShow) }, "yvoice-instance").apply { isDaemon = true }.start()
        return true
    }

    private fun watch(onShow: () -> Unit) {
        val ws = FileSystems.getDefault().newWatchService()
        dir.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE)
        while (true) {
            val key = ws.take()
            val names = key.pollEvents().map { it.context().toString() }
            // Several requests in one batch are deleted but produce a single onShow call.
            names.filter { it.startsWith("show-") }.forEach { File(dir, it).delete() }
            if (names.any { it.startsWith("show-") }) onShow()
            // Without reset the key stops delivering events after the first batch.
            key.reset()
        }
    }
}
