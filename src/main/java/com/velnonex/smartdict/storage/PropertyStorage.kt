/*
 * Wraps the default MMKV instance as one process-wide key-value store for ints, longs, strings and
 * booleans. Until init runs the instance is null, so each read returns its fallback and each write
 * is silently dropped.
 */
package com.velnonex.smartdict.storage

import com.tencent.mmkv.MMKV
import com.velnonex.smartdict.SmartDictApplication

object PropertyStorage {

    private var mmkv: MMKV? = null

    fun init(application: SmartDictApplication) {
        MMKV.initialize(application.applicationContext)
        mmkv = MMKV.defaultMMKV()
    }

    fun getInt(key: String): Int {
        return mmkv?.decodeInt(key, 0) ?: 0
    }

    /**
     * Takes the value before the key, as putLong does, unlike putString and putBoolean.
     */
    fun putInt(value: Int, key: String) {
         mmkv?.encode(key, value)
    }

    fun getLong(key: String): Long {
        return mmkv?.decodeLong(key, 0L) ?: 0L
    }

    fun putLong(value: Long, key: String) {
        mmkv?.encode(key, value)
    }

    fun getString(key: String, defaultValue: String): String {
        return mmkv?.decodeString(key, defaultValue) ?: defaultValue
    }

    fun putString(key: String, value: String) {
        mmkv?.encode(key, value)
    }

    fun getBoolean(key: String): Boolean {
        return mmkv?.decodeBool(key, false) ?: false
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean): Boolean {
        // True only when MMKV reports that the write succeeded, and false before init has run.
        return mmkv?.encode(key, value) ?: false
    }

    fun remove(key: String) {
        mmkv?.removeValueForKey(key)
    }

    fun allKeys(): List<String> {
        return mmkv?.allKeys()?.toList() ?: emptyList()
    }
}
