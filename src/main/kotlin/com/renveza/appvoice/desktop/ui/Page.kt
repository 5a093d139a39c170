package com.renveza.appvoice.desktop.ui

/** The top-level pages of the main window. */
enum class Page { Home, Settings, History, Pro, Memory }
