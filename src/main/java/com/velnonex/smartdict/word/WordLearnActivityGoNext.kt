/*
 * Advances to the next word, or appends a new batch and navigates into it when past the end.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.word.WordLearnActivity.Companion.BatchLoadMode

private suspend fun WordLearnActivity.goNext() {
    // Waits for any running batch load so that words.size counts its items.
    batchLoadJob?.join()
    val i = currentIndex + 1
    if (i < words.size) {
        pager.setCurrentItem(i, true)
        return
    }
    loadBatch(lastSortOrder, BatchLoadMode.APPEND_NAVIGATE)
}
