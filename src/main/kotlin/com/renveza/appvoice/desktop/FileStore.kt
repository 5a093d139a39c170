package com.renveza.appvoice.desktop

import com.renveza.appvoice.engine.KeyValueStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Properties

/**
 * A tiny string key/value store backed by a Java `.properties` file under the app data dir,
 * read and written as UTF-8. Booleans/ints are stored as strings and round-tripped through
 * typed accessors, so the on-disk file stays human-readable and hand-editable.
 *
 * The file is rewritten on every mutation by writing a temp file and renaming it over the
 * original.
 */
class FileStore(name: String) : KeyValueStore {

    private val file: File = File(AppDirs.data, "$name.properties")
    private val props = Properties().apply {
        // A missing or unreadable file leaves props empty, so every getter falls back to its
        // default.
        if (file.exists()) runCatching {
            InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { load(it) }
        }
    }

    @Synchronized override fun getString(key: String): String? = props.getProperty(key)
    @Synchronized override fun putString(key: String, value: String) { props.setProperty(key, value); save() }

    @Synchronized override fun getInt(key: String, default: Int): Int =
        props.getProperty(key)?.toIntOrNull() ?: default

    @Synchronized override fun putInt(key: String, value: Int) { props.setProperty(key, value.toString()); save() }

    /**
     * Saves only when the key was present, so removing an absent key leaves the file untouched.
     */
    @Synchronized override fun remove(key: String) { if (props.remove(key) != null) save() }

    fun getBoolean(key: String, default: Boolean): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: default

    fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    /**
     * Runs under the caller's lock, since every public mutator that reaches it is synchronized.
     */
    private fun save() {
        val tmp = File(file.parentFile, file.name + ".tmp")
        OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8).use { props.store(it, null) }
        // On platforms where rename cannot replace an existing file, the old file is deleted
        // first, leaving a brief gap with no file in place.
        if (!tmp.renameTo(file)) { // rename failed: delete the old file and retry
            file.delete()
            tmp.renameTo(file)
        }
    }
}
