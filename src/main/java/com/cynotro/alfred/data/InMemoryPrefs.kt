/*
 * Keeps preference values in a map that is locked on every read and write. Listeners sit in a
 * separate set with its own lock. An Editor gathers puts and removals in its own map; apply first
 * runs any clear, then the gathered changes, under the values lock. It then calls each registered
 * listener once per changed key, outside both locks. commit only calls apply and always reports
 * true.
 */
package com.cynotro.alfred.data

import android.content.SharedPreferences

/**
 * SharedPreferences held in a map, for when the encrypted store cannot be opened (as under
 * Robolectric). Nothing written here outlives the process.
 */
internal class InMemoryPrefs : SharedPreferences {
    /**
     * Holds no null values, because apply removes a key instead of storing null.
     */
    private val values = mutableMapOf<String, Any?>()
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    /**
     * Returns a snapshot, so callers can iterate it without holding the lock.
     */
    override fun getAll(): Map<String, *> = synchronized(values) { values.toMap() }
    override fun getString(key: String, defValue: String?) = read(key, defValue)
    /**
     * Returns a copy of the stored set, so a caller changing it does not change the store. A key
     * holding something other than a set fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? =
        synchronized(values) { (values[key] as Set<String>?)?.toSet() ?: defValues }
    override fun getInt(key: String, defValue: Int) = read(key, defValue)
    override fun getLong(key: String, defValue: Long) = read(key, defValue)
    override fun getFloat(key: String, defValue: Float) = read(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean) = read(key, defValue)
    override fun contains(key: String) = synchronized(values) { key in values }
    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        synchronized(listeners) { listeners.add(listener) }
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * The cast is unchecked because of erasure, so a value stored under another type is not
     * converted. For example, after putInt("n", 3), getLong("n", 0) fails where the caller unboxes
     * the result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> read(key: String, defValue: T): T =
        synchronized(values) { if (key in values) values[key] as T else defValue }

    /** Changes are gathered and applied together; a clear goes before the changes. */
    private inner class Editor : SharedPreferences.Editor {
        /**
         * A null value here stands for a removal of that key.
         */
        private val changes = mutableMapOf<String, Any?>()
        /**
         * Set by clear; apply honours it before writing the gathered changes.
         */
        private var clear = false

        override fun putString(key: String, value: String?) = put(key, value)
        /**
         * Copies the set, so later changes to the caller's set do not reach the store.
         */
        override fun putStringSet(key: String, values: Set<String>?) = put(key, values?.toSet())
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putFloat(key: String, value: Float) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        /** A null value removes the key, as in the platform's store. */
        override fun remove(key: String) = put(key, null)
        /**
         * A clear wipes only what was stored before. For example, with {a=1} stored, clear() then
         * putInt("b", 2) and apply leave {b=2}. Listeners hear about "b" only, not about the
         * cleared "a".
         */
        override fun clear() = also { clear = true }
        override fun commit(): Boolean {
            apply()
            return true
        }

        override fun apply() {
            val changed = synchronized(values) {
                if (clear) values.clear()
                for ((key, value) in changes) if (value == null) values.remove(key) else values[key] = value
                // The changed keys are taken inside the lock. A key counts as changed even when
                // its new value equals the old one.
                changes.keys.toList()
            }
            val notify = synchronized(listeners) { listeners.toList() }
            // Listeners run on the caller's thread after the locks are released, so a listener can
            // read or edit this store without blocking.
            for (key in changed) notify.forEach { it.onSharedPreferenceChanged(this@InMemoryPrefs, key) }
        }

        /**
         * A later put for the same key in the same editor replaces the earlier one.
         */
        private fun put(key: String, value: Any?) = also { changes[key] = value }
    }
}
