/*
 * Joins book code, list mode, source platform, filter, sort mode and the trimmed keyword with "|"
 * into one cache key, so keywords that differ only in surrounding spaces share an entry.
 */
package com.velnonex.smartdict.word.list

import com.velnonex.smartdict.word.WordListLaunch

object WordListCacheKeys {

    fun buildKey(
        launch: WordListLaunch,
        filter: String,
        sortMode: String,
        keyword: String,
    ): String = listOf(
        launch.bookCode,
        launch.listMode,
        launch.sourcePlatform.toString(),
        filter,
        sortMode,
        keyword.trim(),
    ).joinToString("|")
}
