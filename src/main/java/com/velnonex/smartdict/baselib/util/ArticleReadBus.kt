/*
 * Collects read article ids in a process-wide set that a consumer empties in a single call. Both
 * methods synchronize on the object, so a mark and a drain never interleave.
 */
package com.velnonex.smartdict.baselib.util

/**
 * 记录已读文章 id，由调用方一次性取走。
 */
object ArticleReadBus {

    private val readIds = mutableSetOf<Int>()

    @Synchronized
    fun markRead(articleId: Int) {
        // Ids of zero or below are ignored, and repeated ids are stored once.
        if (articleId > 0) readIds.add(articleId)
    }

    @Synchronized
    fun drainReadIds(): Set<Int> {
        if (readIds.isEmpty()) return emptySet()
        // The copy is taken before clearing, so the caller keeps the ids while the set starts
        // empty for later marks.
        val snapshot = readIds.toSet()
        readIds.clear()
        return snapshot
    }
}
