package com.sun.jna.platform.win32;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * Stand-in for the Windows registry (jna-platform's Advapi32Util) on the Linux run: the values YVoice
 * reads and writes (the per-user Run key) live in the properties file {@code registry} of the stand-in's
 * run folder, one line per value: {@code HKEY_CURRENT_USER\\<key>\\<name>=<data>}.
 * Put ahead of jna-platform on the class path of the Linux run only.
 */
public abstract class Advapi32Util {

    public static synchronized boolean registryValueExists(WinReg.HKEY root, String key, String value) {
        return load().containsKey(path(root, key, value));
    }

    public static synchronized void registrySetStringValue(WinReg.HKEY root, String keyPath, String name, String value) {
        Properties p = load();
        p.setProperty(path(root, keyPath, name), value);
        save(p);
        StandInDesktop.log("registry set " + path(root, keyPath, name) + " = " + value);
    }

    public static synchronized void registryDeleteValue(WinReg.HKEY root, String keyPath, String valueName) {
        Properties p = load();
        // A missing value throws IllegalStateException here, where jna-platform throws
        // Win32Exception.
        if (p.remove(path(root, keyPath, valueName)) == null) {
            throw new IllegalStateException("stand-in registry: no value " + path(root, keyPath, valueName));
        }
        save(p);
        StandInDesktop.log("registry delete " + path(root, keyPath, valueName));
    }

    private static String path(WinReg.HKEY root, String key, String value) {
        String hive = root.equals(WinReg.HKEY_CURRENT_USER) ? "HKEY_CURRENT_USER"
                : root.equals(WinReg.HKEY_LOCAL_MACHINE) ? "HKEY_LOCAL_MACHINE" : String.valueOf(root.getPointer());
        return hive + "\\" + key + "\\" + value;
    }

    private static File file() {
        return new File(StandInDesktop.dir(), "registry");
    }

    private static Properties load() {
        Properties p = new Properties();
        if (file().exists()) {
            try (Reader r = new FileReader(file())) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    private static void save(Properties p) {
        try (Writer w = new FileWriter(file())) {
            p.store(w, "stand-in Windows registry");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
