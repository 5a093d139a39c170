/*
 * Answers the User32 and Kernel32 calls from files in the run folder and from its own keyboard
 * thread. Key lines tailed from the keys file, and keys from SendInput, go through a queue to the
 * hook, which GetMessage calls. They then go on to toWindow, which edits the field and selection
 * files.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;
import com.sun.jna.platform.win32.WinDef.HINSTANCE;
import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.ptr.IntByReference;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Windows desktop on the Linux run, behind the {@link User32} and {@link Kernel32}
 * stand-ins. It simulates one plain desktop whose state lives in files of its run folder (system
 * property {@code standin.windows.dir}, default {@code stubs/run/windows}):
 * <ul>
 * <li>{@code keys}: the physical keyboard. Lines {@code down <vk hex>} / {@code up <vk hex>} appended to it
 *     (stubs/windows/press.sh) are key presses: they go through the low-level keyboard hook (delivered inside
 *     GetMessage), then, unless the hook swallows them, to the window in front. GetAsyncKeyState answers from
 *     the same key state.</li>
 * <li>{@code front}: the process name of the window in front (e.g. {@code notepad}); empty: no window in front.</li>
 * <li>{@code field}: the text of the focused text field of that window; {@code selection}: its selected text
 *     (empty: nothing selected, caret at the end). Ctrl+V pastes the clipboard text over the selection or at
 *     the end, Ctrl+C copies the selection, Ctrl+Z undoes the last change, Ctrl+A selects all; letters,
 *     digits, space, Enter and Backspace type.</li>
 * <li>{@code log}: every key, field change and window style the program sets.</li>
 * </ul>
 */
final class StandInDesktop implements User32, Kernel32 {
    static final StandInDesktop INSTANCE = new StandInDesktop();

    private static final int WM_KEYDOWN = 0x0100, WM_KEYUP = 0x0101;
    private static final int WM_GETTEXT = 0x000D, WM_GETTEXTLENGTH = 0x000E;
    private static final int LLKHF_INJECTED = 0x10, LLKHF_UP = 0x80;
    private static final int VK_BACK = 0x08, VK_RETURN = 0x0D, VK_SPACE = 0x20;

    /** One key event on its way to the hook; {@code injected} ones reached the window already. */
    private static final class Key {
        final int vk; final boolean up; final boolean injected;
        Key(int vk, boolean up, boolean injected) { this.vk = vk; this.up = up; this.injected = injected; }
    }

    private final boolean[] down = new boolean[256];
    private final BlockingQueue<Key> hookQueue = new LinkedBlockingQueue<>();
    private volatile WinUser.LowLevelKeyboardProc hook;
    private final Deque<String> undo = new ArrayDeque<>();
    private final Map<Integer, String> processes = new HashMap<>();
    private final Map<String, Integer> windowLongs = new HashMap<>();

    private StandInDesktop() {
        Thread t = new Thread(this::readKeys, "standin-keyboard");
        t.setDaemon(true);
        t.start();
    }

    // ---- run folder ----

    static File dir() {
        File d = new File(System.getProperty("standin.windows.dir", "stubs/run/windows"));
        d.mkdirs();
        return d;
    }

    private static String read(String name) {
        try {
            File f = new File(dir(), name);
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static void write(String name, String text) {
        try {
            Files.write(new File(dir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("cannot write " + name + ": " + e);
        }
    }

    static synchronized void log(String line) {
        try {
            Files.write(new File(dir(), "log").toPath(), (LocalTime.now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The log is only for the reader.
        }
    }

    // ---- the window in front ----

    private String front() {
        String name = read("front").trim();
        return name.isEmpty() ? null : name;
    }

    private static int pidOf(String name) {
        return 1000 + Math.floorMod(name.hashCode(), 100_000);
    }

    private static HWND topWindow(String name) { return new HWND(new Pointer(pidOf(name) * 16L)); }

    private static HWND fieldWindow(String name) { return new HWND(new Pointer(pidOf(name) * 16L + 1)); }

    @Override
    public HWND GetForegroundWindow() {
        String name = front();
        return name == null ? null : topWindow(name);
    }

    @Override
    public int GetWindowThreadProcessId(HWND hWnd, IntByReference pid) {
        String name = front();
        if (name == null || hWnd == null || !(hWnd.equals(topWindow(name)) || hWnd.equals(fieldWindow(name)))) {
            if (pid != null) pid.setValue(0);
            return 0;
        }
        synchronized (processes) { processes.put(pidOf(name), name); }
        if (pid != null) pid.setValue(pidOf(name));
        // Returns the process id where Windows returns the id of the thread that created the
        // window.
        return pidOf(name);
    }

    @Override
    public WinNT.HANDLE OpenProcess(int access, boolean inherit, int pid) {
        // Access and inherit flags are ignored here. Only ids that GetWindowThreadProcessId has
        // already handed out open, unlike Windows, which opens any process the caller may access.
        synchronized (processes) { return processes.containsKey(pid) ? new WinNT.HANDLE(new Pointer(pid)) : null; }
    }

    @Override
    public boolean QueryFullProcessImageName(WinNT.HANDLE process, int flags, char[] exeName, IntByReference size) {
        String name;
        synchronized (processes) { name = processes.get((int) Pointer.nativeValue(process.getPointer())); }
        if (name == null) return false;
        // The flags are ignored and the path is built from the front name, not read from any
        // process.
        String path = "C:\\Program Files\\" + name + "\\" + name + ".exe";
        if (path.length() >= size.getValue()) return false;
        path.getChars(0, path.length(), exeName, 0);
        exeName[path.length()] = 0;
        size.setValue(path.length());
        return true;
    }

    /**
     * Always returns true and releases nothing.
     */
    @Override
    public boolean CloseHandle(WinNT.HANDLE h) { return true; }

    @Override
    public HMODULE GetModuleHandle(String name) {
        HMODULE m = new HMODULE();
        // The name is ignored and the same fixed handle comes back for any module, unlike Windows,
        // which returns null for a module that is not loaded.
        m.setPointer(new Pointer(0x400000));
        return m;
    }

    @Override
    public boolean GetGUIThreadInfo(int idThread, WinUser.GUITHREADINFO info) {
        // The thread id is ignored. Only the active, focus and caret windows are filled; the flags
        // and caret rectangle are left untouched.
        String name = front();
        if (name == null) return false;
        info.hwndActive = topWindow(name);
        info.hwndFocus = fieldWindow(name);
        info.hwndCaret = fieldWindow(name);
        return true;
    }

    @Override
    public LRESULT SendMessageTimeout(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam, int flags, int timeout,
                                      DWORDByReference result) {
        String name = front();
        if (name == null) return new LRESULT(0);
        String text;
        if (hWnd.equals(fieldWindow(name))) text = read("field");
        else if (hWnd.equals(topWindow(name))) text = name;
        else return new LRESULT(0); // that window is gone
        // The flags and timeout are ignored and nothing waits. Only WM_GETTEXT and
        // WM_GETTEXTLENGTH get an answer; any other message succeeds with result 0 without
        // reaching a window.
        int answer;
        if (msg == WM_GETTEXTLENGTH) {
            answer = text.length();
        } else if (msg == WM_GETTEXT) {
            int max = wParam.intValue();
            if (max <= 0) { answer = 0; } else {
                answer = Math.min(text.length(), max - 1);
                Pointer buffer = new Pointer(lParam.longValue());
                // wchar_t, as JNA reads it back: 2 bytes on Windows, 4 here.
                for (int i = 0; i < answer; i++) buffer.setChar((long) i * Native.WCHAR_SIZE, text.charAt(i));
                buffer.setChar((long) answer * Native.WCHAR_SIZE, '\0');
            }
        } else {
            answer = 0;
        }
        result.setValue(new DWORD(answer));
        return new LRESULT(1);
    }

    // ---- window styles: accepted and recorded ----

    @Override
    public synchronized int GetWindowLong(HWND hWnd, int index) {
        // No real window is read here. The value is whatever SetWindowLong stored for this handle
        // and index, or 0 if none was stored.
        return windowLongs.getOrDefault(Pointer.nativeValue(hWnd.getPointer()) + "/" + index, 0);
    }

    @Override
    public synchronized int SetWindowLong(HWND hWnd, int index, int value) {
        int old = GetWindowLong(hWnd, index);
        windowLongs.put(Pointer.nativeValue(hWnd.getPointer()) + "/" + index, value);
        log("SetWindowLong window 0x" + Long.toHexString(Pointer.nativeValue(hWnd.getPointer()))
                + (index == WinUser.GWL_EXSTYLE ? " GWL_EXSTYLE " : index == WinUser.GWL_STYLE ? " GWL_STYLE " : " index " + index + " ")
                + String.format("0x%08x -> 0x%08x", old, value) + " now " + styleNames(index, value));
        return old;
    }

    private static String styleNames(int index, int value) {
        String[][] names = index == WinUser.GWL_EXSTYLE
                ? new String[][]{{"08000000", "WS_EX_NOACTIVATE"}, {"80000", "WS_EX_LAYERED"}, {"20", "WS_EX_TRANSPARENT"}, {"80", "WS_EX_TOOLWINDOW"}}
                : new String[][]{{"80000", "WS_SYSMENU"}, {"20000", "WS_MINIMIZEBOX"}, {"10000", "WS_MAXIMIZEBOX"}, {"40000", "WS_THICKFRAME"}};
        StringBuilder sb = new StringBuilder("[");
        for (String[] n : names) {
            if ((value & Integer.parseUnsignedInt(n[0], 16)) != 0) sb.append(sb.length() > 1 ? " " : "").append(n[1]);
        }
        return sb.append("]").toString();
    }

    @Override
    public boolean SetWindowPos(HWND hWnd, HWND after, int x, int y, int cx, int cy, int flags) {
        // Only logs the call: nothing is moved, resized or redrawn.
        log("SetWindowPos window 0x" + Long.toHexString(Pointer.nativeValue(hWnd.getPointer()))
                + String.format(" flags 0x%x", flags) + ((flags & WinUser.SWP_FRAMECHANGED) != 0 ? " (SWP_FRAMECHANGED)" : ""));
        return true;
    }

    // ---- keyboard ----

    @Override
    public synchronized short GetAsyncKeyState(int vk) {
        // Only the held bit 0x8000 is ever set. The low bit that Windows may set for a press since
        // the last call never is.
        return isDown(vk) ? (short) 0x8000 : 0;
    }

    private synchronized boolean isDown(int vk) {
        switch (vk) {
            case 0x10: return down[0x10] || down[0xA0] || down[0xA1];
            case 0x11: return down[0x11] || down[0xA2] || down[0xA3];
            case 0x12: return down[0x12] || down[0xA4] || down[0xA5];
            default: return vk >= 0 && vk < 256 && down[vk];
        }
    }

    private synchronized void setDown(int vk, boolean isDown) {
        if (vk >= 0 && vk < 256) down[vk] = isDown;
    }

    /** Injected keys reach the window in front at once, then pass the hook marked as injected. */
    @Override
    public DWORD SendInput(DWORD nInputs, WinUser.INPUT[] inputs, int cbSize) {
        int n = nInputs.intValue();
        for (int i = 0; i < n; i++) {
            // Only wVk and the key-up flag are read; scan codes, unicode input and cbSize are
            // ignored. Inputs that are not keyboard inputs are skipped but still count in the
            // returned total.
            if (inputs[i].type.intValue() != WinUser.INPUT.INPUT_KEYBOARD) continue;
            WinUser.KEYBDINPUT ki = inputs[i].input.ki;
            int vk = ki.wVk.intValue();
            boolean up = (ki.dwFlags.intValue() & WinUser.KEYBDINPUT.KEYEVENTF_KEYUP) != 0;
            log("SendInput " + (up ? "up " : "down ") + keyName(vk));
            setDown(vk, !up);
            toWindow(vk, up);
            if (hook != null) hookQueue.add(new Key(vk, up, true));
        }
        return new DWORD(n);
    }

    @Override
    public WinUser.HHOOK SetWindowsHookEx(int idHook, WinUser.HOOKPROC proc, HINSTANCE hMod, int threadId) {
        // hMod and threadId are ignored, and only WH_KEYBOARD_LL is accepted. Each call replaces
        // the one hook and returns the same fixed handle.
        if (idHook != WinUser.WH_KEYBOARD_LL || !(proc instanceof WinUser.LowLevelKeyboardProc)) return null;
        hook = (WinUser.LowLevelKeyboardProc) proc;
        log("keyboard hook installed");
        WinUser.HHOOK h = new WinUser.HHOOK();
        h.setPointer(new Pointer(0x7001));
        return h;
    }

    @Override
    public LRESULT CallNextHookEx(WinUser.HHOOK hhk, int nCode, WPARAM wParam, LPARAM lParam) {
        // There is no chain of hooks here, so this always returns 0. Windows passes the event to
        // the next hook and returns that hook's result.
        return new LRESULT(0);
    }

    /** Delivers key events to the hook, on the calling (hook) thread, as Windows does inside GetMessage. */
    @Override
    public int GetMessage(WinUser.MSG msg, HWND hWnd, int min, int max) {
        // Unlike Windows, this never fills msg or returns a message. It blocks for good delivering
        // keys to the hook, and returns 0 only when the thread is interrupted, not on WM_QUIT.
        while (true) {
            Key k;
            try {
                k = hookQueue.take();
            } catch (InterruptedException e) {
                return 0;
            }
            WinUser.LowLevelKeyboardProc proc = hook;
            boolean swallowed = false;
            if (proc != null) {
                WinUser.KBDLLHOOKSTRUCT info = new WinUser.KBDLLHOOKSTRUCT();
                info.vkCode = k.vk;
                info.flags = (k.injected ? LLKHF_INJECTED : 0) | (k.up ? LLKHF_UP : 0);
                info.time = (int) System.currentTimeMillis();
                try {
                    LRESULT r = proc.callback(0, new WPARAM(k.up ? WM_KEYUP : WM_KEYDOWN), info);
                    swallowed = r != null && r.longValue() != 0;
                } catch (Throwable t) {
                    log("hook procedure threw " + t);
                }
            }
            if (swallowed) log("hook swallowed " + (k.up ? "up " : "down ") + keyName(k.vk));
            else if (!k.injected) toWindow(k.vk, k.up);
        }
    }

    /**
     * Translates nothing here.
     */
    @Override
    public boolean TranslateMessage(WinUser.MSG msg) { return false; }

    /**
     * Dispatches nothing here.
     */
    @Override
    public LRESULT DispatchMessage(WinUser.MSG msg) { return new LRESULT(0); }

    /** Tails the keys file: each new line is a physical key press or release. */
    private void readKeys() {
        File f = new File(dir(), "keys");
        long pos = f.length();
        StringBuilder partial = new StringBuilder();
        while (true) {
            try {
                Thread.sleep(10);
                long len = f.length();
                if (len < pos) pos = 0; // the file was emptied
                if (len == pos) continue;
                byte[] bytes;
                try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                    r.seek(pos);
                    bytes = new byte[(int) (len - pos)];
                    r.readFully(bytes);
                }
                pos = len;
                partial.append(new String(bytes, StandardCharsets.UTF_8));
                int nl;
                while ((nl = partial.indexOf("\n")) >= 0) {
                    String line = partial.substring(0, nl).trim();
                    partial.delete(0, nl + 1);
                    physicalKey(line);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log("keys: " + e);
            }
        }
    }

    private void physicalKey(String line) {
        String[] parts = line.split("\\s+");
        if (line.isEmpty() || line.startsWith("#") || parts.length != 2) return;
        boolean up = parts[0].equalsIgnoreCase("up");
        if (!up && !parts[0].equalsIgnoreCase("down")) return;
        int vk = Integer.parseInt(parts[1], 16);
        log("key " + (up ? "up " : "down ") + keyName(vk));
        setDown(vk, !up);
        if (hook != null) hookQueue.add(new Key(vk, up, false));
        else toWindow(vk, up);
    }

    private static String keyName(int vk) {
        switch (vk) {
            case 0x10: return "SHIFT"; case 0x11: return "CTRL"; case 0x12: return "ALT";
            case 0xA0: return "LSHIFT"; case 0xA1: return "RSHIFT"; case 0xA2: return "LCTRL"; case 0xA3: return "RCTRL";
            case 0xA4: return "LALT"; case 0xA5: return "RALT"; case 0x5B: return "LWIN"; case 0x5C: return "RWIN";
            case 0x1B: return "ESC"; case 0x78: return "F9"; case VK_BACK: return "BACKSPACE";
            case VK_RETURN: return "ENTER"; case VK_SPACE: return "SPACE";
            default:
                if ((vk >= 'A' && vk <= 'Z') || (vk >= '0' && vk <= '9')) return String.valueOf((char) vk);
                return String.format("0x%02X", vk);
        }
    }

    // ---- the focused text field of the window in front ----

    /** What the window in front does with a key that reached it. */
    private synchronized void toWindow(int vk, boolean up) {
        if (up || front() == null) return;
        boolean ctrl = isDown(0x11), alt = isDown(0x12), win = isDown(0x5B) || isDown(0x5C);
        String field = read("field");
        String selection = read("selection");
        if (ctrl && !alt && !win) {
            switch (vk) {
                case 'V': {
                    String clip = clipboardText();
                    if (clip != null) change(field, replaceSelection(field, selection, clip), "paste \"" + clip + "\"");
                    break;
                }
                case 'C':
                    if (!selection.isEmpty()) {
                        setClipboard(selection);
                        log("copy \"" + selection + "\"");
                    }
                    break;
                case 'Z':
                    if (!undo.isEmpty()) {
                        String before = undo.pop();
                        write("field", before);
                        write("selection", "");
                        log("undo, field now \"" + before + "\"");
                    }
                    break;
                case 'A':
                    write("selection", field);
                    log("select all");
                    break;
                default:
                    break;
            }
            return;
        }
        if (ctrl || alt || win) return;
        String typed = null;
        if (vk >= 'A' && vk <= 'Z') typed = String.valueOf((char) (isDown(0x10) ? vk : Character.toLowerCase(vk)));
        else if (vk >= '0' && vk <= '9') typed = String.valueOf((char) vk);
        else if (vk == VK_SPACE) typed = " ";
        else if (vk == VK_RETURN) typed = "\n";
        if (typed != null) {
            change(field, replaceSelection(field, selection, typed), "typed \"" + typed + "\"");
        } else if (vk == VK_BACK) {
            String after = !selection.isEmpty() ? replaceSelection(field, selection, "")
                    : field.isEmpty() ? field : field.substring(0, field.length() - 1);
            change(field, after, "backspace");
        }
    }

    /** The field with its selection (or, when none / no longer there, the end) replaced by {@code text}. */
    private static String replaceSelection(String field, String selection, String text) {
        int at = selection.isEmpty() ? -1 : field.lastIndexOf(selection);
        return at < 0 ? field + text : field.substring(0, at) + text + field.substring(at + selection.length());
    }

    private void change(String before, String after, String what) {
        if (before.equals(after)) return;
        undo.push(before);
        write("field", after);
        write("selection", "");
        log(what + ", field now \"" + after + "\"");
    }

    private static Clipboard clipboard() { return Toolkit.getDefaultToolkit().getSystemClipboard(); }

    private static String clipboardText() {
        try {
            return (String) clipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            log("clipboard holds no text: " + e);
            return null;
        }
    }

    private static void setClipboard(String text) {
        try {
            clipboard().setContents(new StringSelection(text), null);
        } catch (Exception e) {
            log("cannot set clipboard: " + e);
        }
    }
}
