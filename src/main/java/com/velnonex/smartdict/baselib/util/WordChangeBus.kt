/*
 * Collects per-word patches and raises two refresh flags, one for the home screen and one for the
 * book screen. Writers call applyPatch or markRefreshPending. Each screen polls its consume
 * method, which returns true once and then clears its own flag, so each screen refreshes at most
 * once per batch of changes.
 */
package com.velnonex.smartdict.baselib.util

object WordChangeBus {
    private val changes = LinkedHashMap<Int, WordPatch>()
    @Volatile
    private var homeRefreshPending = false
    @Volatile
    private var bookRefreshPending = false

    fun consumeHomeRefreshPending(): Boolean {
        if (!homeRefreshPending) return false
        homeRefreshPending = false
        return true
    }

    fun consumeBookRefreshPending(): Boolean {
        if (!bookRefreshPending) return false
        bookRefreshPending = false
        return true
    }

    fun markRefreshPending() {
        homeRefreshPending = true
        bookRefreshPending = true
    }

    @Synchronized
    fun applyPatch(wordId: Int, patch: WordPatch) {
        // Non-positive word ids are ignored, so they store no patch and set no flag.
        if (wordId <= 0) return
        val current = changes[wordId]
        // Merges field by field. A non-null field in the new patch overrides the stored one, and a
        // null field keeps the earlier value.
        changes[wordId] = WordPatch(
            favorite = patch.favorite ?: current?.favorite,
            mastered = patch.mastered ?: current?.mastered,
            encounterCount = patch.encounterCount ?: current?.encounterCount,
            wrongCount = patch.wrongCount ?: current?.wrongCount
        )
        if (patch.mastered != null || patch.wrongCount != null || patch.encounterCount != null || patch.favorite != null) {
            homeRefreshPending = true
        }
        // A change to favorite alone sets only the home flag; the book flag needs a change to
        // mastered, encounterCount or wrongCount.
        if (patch.mastered != null || patch.encounterCount != null || patch.wrongCount != null) {
            bookRefreshPending = true
        }
    }
}
