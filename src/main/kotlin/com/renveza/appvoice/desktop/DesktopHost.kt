package com.renveza.appvoice.desktop

import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser.VK_CONTROL
import com.renveza.appvoice.engine.DictationHost
import com.renveza.appvoice.engine.FieldContext
import com.renveza.appvoice.engine.FixTarget
import com.renveza.appvoice.engine.InsertOutcome
import com.renveza.appvoice.engine.LiveTarget
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Windows [DictationHost].
 *
 * Text goes in through the clipboard and a Ctrl+V chord; the user's clipboard
 * is put back when it still holds the pasted text afterwards. [undo] is a
 * synthetic Ctrl+Z.
 *
 * Fixes work on the current selection, copied with Ctrl+C, or, with nothing
 * selected, on the text this host pasted last into the same window.
 */
class DesktopHost : DictationHost {
    private val clipboard: Clipboard
        get() = Toolkit.getDefaultToolkit().systemClipboard

    /** What was last pasted, into which window and when. Cleared when the user types. */
    @Volatile private var last: Pasted? = null
    internal class Pasted(val text: String, val window: WinDef.HWND?, val at: Long)

    /** Called when the user types: the last paste is no longer the one to fix. */
    fun userTyped() { last = null }

    /** The last paste, if it is younger than [OWN_TEXT_MS] and its window still has focus. */
    private fun ownText(): Pasted? {
        val l = last ?: return null
        // Ten minutes, measured against wall-clock time, so a clock change can shorten or extend
        // it.
        return if (System.currentTimeMillis() - l.at < OWN_TEXT_MS &&
            l.window == Win32.foregroundWindow()
        ) l else null
    }

    @Volatile private var selection: Future<String>? = null

    /** Single daemon thread that copies the selection ahead of time. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "yvoice-selection").apply { isDaemon = true }
    }

    /** Starts copying the foreground selection in the background, unless disabled or the app is in [NO_AUTO_SELECTION]. */
    fun prefetchSelection() {
        val app = Win32.processName(Win32.foregroundWindow())
        selection = if (DesktopSettings.prefs.value.selectionCommands && app !in NO_AUTO_SELECTION) worker.submit(Callable { copySelection() }) else null
    }

    private fun takeSelection(): String? {
        val f = selection ?: return null
        selection = null
        // A copy slower than two seconds, or one that threw, counts as no selection; the future is
        // consumed once, so a second call returns null.
        return runCatching { f.get(2, TimeUnit.SECONDS) }.getOrNull()
    }

    /**
     * Edit mode when text is selected in the foreground app. The edit is a
     * Ctrl+V over the selection.
     */
    override fun selectionToEdit(): FixTarget? {
        val sel = takeSelection()
        if (sel.isNullOrBlank()) return null
        val selected = sel
        return object : FixTarget {
            override val text: String = selected
            override suspend fun apply(fixed: String) = insert(fixed) as? InsertOutcome.Inserted
        }
    }

    /** Drops any pending selection; the context is the foreground process name, or null when it is this app. */
    override fun captureField(): FieldContext {
        // A prefetched selection belongs to the moment it was started; clearing it here keeps a
        // later fix from using a stale copy.
        selection = null
        return FieldContext(
            Win32.processName(Win32.foregroundWindow())?.takeUnless { it == OWN_PROCESS },
            "",
        )
    }

    override fun insert(text: String): InsertOutcome {
        if (Win32.foregroundWindow() == null) {
            // No foreground window: leave the text on the clipboard.
            setClipboard(text)
            // The clipboard is not restored here, so the user's previous contents are lost on
            // purpose.
            return InsertOutcome.CopiedToClipboard
        }
        paste(text)
        // The window is read after the paste, so a focus change during the paste records the new
        // window and [ownText] will then not match the original.
        last = Pasted(text, Win32.foregroundWindow(), System.currentTimeMillis())
        // The field just filled becomes the one [readField] reads.
        FocusWatcher.lockField()
        // Undoing also clears [last], so a later fix cannot try to undo text that is already gone.
        return InsertOutcome.Inserted { last = null; undo() }
    }

    /** The locked field's live content — see [FocusWatcher.readLocked]. */
    override fun readField(): String = FocusWatcher.readLocked()

    // No live target on desktop.
    override fun beginLive(): LiveTarget? = null

    internal fun undo(): Boolean {
        Win32.awaitModifiersUp()
        Win32.chord(VK_CONTROL, 'Z'.code)
        return true
    }

    override fun beginFix(): FixTarget {
        // Selection first, even over our own fresh paste. With nothing
        // selected, the fix targets the last paste.
        val selected = takeSelection() ?: copySelection()
        // Own paste is only a fallback: with any selection present, a recent paste in the same
        // window is ignored.
        val own = if (selected.isEmpty()) ownText() else null
        return object : FixTarget {
            override val text = if (selected.isEmpty()) own?.text.orEmpty() else selected

            override suspend fun apply(fixed: String): InsertOutcome.Inserted? {
                // Fixing our own paste: undo it first, then paste the fix.
                if (own != null) {
                    undo()
                    // Let the removal land before the paste consumes the clipboard.
                    Thread.sleep(REPLACE_PAUSE_MS)
                }
                return insert(fixed) as? InsertOutcome.Inserted
            }
        }
    }

    /**
     * Copies the foreground selection with Ctrl+C.
     *
     * The clipboard is first set to a unique marker, so a clipboard that still
     * holds the marker after [COPY_WAIT_MS] means nothing was copied and the
     * result is empty. The user's clipboard is restored either way.
     */
    private fun copySelection(): String {
        // In a terminal Ctrl+C interrupts the running process instead of copying.
        if (Win32.processName(Win32.foregroundWindow()) in TERMINALS) return ""
        // Held modifiers from the hotkey would turn the chord into a different shortcut.
        Win32.awaitModifiersUp()
        val saved = savedClipboard()
        // The marker is unique per call, so a marker still present means the copy put nothing
        // there; a leftover from an earlier copy cannot be mistaken for fresh text.
        val marker = "\u2063yvoice-${System.nanoTime()}"
        setClipboard(marker)
        Win32.chord(VK_CONTROL, 'C'.code)
        var copied = ""
        val until = System.currentTimeMillis() + COPY_WAIT_MS
        while (System.currentTimeMillis() < until) {
            Thread.sleep(25)
            val now = readClipboard()
            // A null read, from a locked clipboard or non-text content, keeps polling until the
            // deadline.
            if (now != null && now != marker) { copied = now; break }
        }
        restore(saved)
        return copied
    }

    /** The current clipboard contents, or `null` if they can't be read. */
    private fun savedClipboard(): Transferable? = runCatching { clipboard.getContents(null) }.getOrNull()

    /** Best effort. With nothing saved the clipboard is emptied rather than left holding our text. */
    private fun restore(saved: Transferable?) {
        runCatching { clipboard.setContents(saved ?: StringSelection(""), null) }
    }

    private fun setClipboard(text: String) {
        retry { clipboard.setContents(StringSelection(text), null) }
    }

    private fun paste(text: String) {
        Win32.awaitModifiersUp()
        val saved = savedClipboard()
        setClipboard(text)
        Thread.sleep(30) // let the clipboard settle before the target reads it
        Win32.chord(VK_CONTROL, 'V'.code)
        Thread.sleep(RESTORE_AFTER_MS)

        // Restore only if nothing else has replaced our text in the meantime.
        val currentlyOurs = readClipboard() == text
        if (currentlyOurs) {
            restore(saved)
        }
    }

    private fun readClipboard(): String? = runCatching {
        if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            clipboard.getData(DataFlavor.stringFlavor) as String
        } else null
    }.getOrNull()

    /** Up to five tries with a growing pause; the clipboard can be locked by another process. */
    private fun retry(block: () -> Unit) {
        repeat(5) { i ->
            val ok = runCatching { block() }.isSuccess
            if (ok) return
            // Pauses are 20, 40, 60, 80 and 100 ms, about 300 ms in total; after the fifth failure
            // the text is silently not set.
            Thread.sleep(20L * (i + 1))
        }
    }

    private companion object {
        const val OWN_PROCESS = "yvoice"

        /**
         * Time given to the target app to read the clipboard before it may be restored.
         */
        const val RESTORE_AFTER_MS = 350L

        /** How long to wait for Ctrl+C to reach the clipboard. */
        const val COPY_WAIT_MS = 400L

        /** How long an insertion stays fixable. */
        const val OWN_TEXT_MS = 10 * 60 * 1000L
        const val REPLACE_PAUSE_MS = 80L

        /** Terminals, where Ctrl+C is never sent. */
        val TERMINALS = setOf(
            "windowsterminal", "cmd", "powershell", "pwsh", "conhost",
            "wt", "mintty", "alacritty", "wezterm-gui",
        )

        /** Apps whose selection is never copied ahead of time: terminals and code editors. */
        val NO_AUTO_SELECTION = TERMINALS + setOf(
            "code", "cursor", "windsurf", "devenv", "sublime_text", "notepad++",
            "idea64", "studio64", "pycharm64", "webstorm64", "rider64",
            "clion64", "goland64", "phpstorm64", "rubymine64", "datagrip64",
        )
    }
}
