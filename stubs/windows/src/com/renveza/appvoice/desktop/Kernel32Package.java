package com.renveza.appvoice.desktop;

import com.sun.jna.ptr.IntByReference;

/**
 * Stand-in for YVoice's own kernel32 package binding (Win32.kt) on the Linux run: the program never
 * runs as a Store package here. Put ahead of target/classes on the class path of the Linux run only.
 */
public interface Kernel32Package {
    int APPMODEL_ERROR_NO_PACKAGE = 15700;

    /**
     * This always reports no package, whatever the arguments; Windows gives a packaged process its
     * full name.
     */
    Kernel32Package INSTANCE = (length, name) -> APPMODEL_ERROR_NO_PACKAGE;

    int GetCurrentPackageFullName(IntByReference packageFullNameLength, char[] packageFullName);
}
