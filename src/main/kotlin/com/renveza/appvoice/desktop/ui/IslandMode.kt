package com.renveza.appvoice.desktop.ui

/**
 * The island's display modes.
 */
enum class IslandMode { Hidden, Mini, Idle, Recording, Processing, Success, Undo, Error, Written, Learn, Card }
