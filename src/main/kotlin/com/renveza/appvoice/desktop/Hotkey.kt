package com.renveza.appvoice.desktop

// Push-to-talk hotkeys, each with its display label.
enum class Hotkey(val label: String) {
    /**
     * The label is what the user sees; the constant names are what the listener matches on.
     */
    CtrlWin("Ctrl + Win"),
    RightCtrl("Right Ctrl"),
    F9("F9"),
}
