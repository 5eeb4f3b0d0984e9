/*
 * Stores objects as JSON strings in PropertyStorage under caller-chosen keys using the shared
 * SmartDictGson instance; saving null removes the key instead.
 */
package com.velnonex.smartdict.storage

import com.velnonex.smartdict.baselib.gson.SmartDictGson

@Suppress("unused")
object JsonStorage {
    private val gson = SmartDictGson.instance

    @JvmStatic
    fun save(value: Any?, key: String) {
        if (value == null) {
            remove(key)
        } else {
            val text = gson.toJson(value)
            PropertyStorage.putString(key, text)
        }
    }

    @JvmStatic
    fun <T: Any> load(clazz: Class<T>, key: String): T? {
        // Null or blank stored text, and any exception while reading or parsing, all yield null.
        return runCatching {
            val text = PropertyStorage.getString(key, "")
            when {
                text.isNullOrBlank() -> null
                else -> gson.fromJson(text, clazz)
            }
        }.getOrNull()
    }

    @JvmStatic
    fun remove(key: String) {
        PropertyStorage.remove(key)
    }
}
