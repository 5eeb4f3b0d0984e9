/*
 * Sends an unlock request for one word and copies the returned quota counts onto the activity. If
 * the word is unlocked, it replaces the word at position and refreshes every attached
 * WordCardFragment. onDone always runs, receiving null when the request returned nothing.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.model.UnlockAdvancedResp

/**
 * 解锁高级内容的协程版本。
 */
internal suspend fun unlockAdvancedCoroutine(
    w: WordView,
    activity: WordLearnActivity,
    position: Int,
    onDone: (UnlockAdvancedResp?) -> Unit
) {
    val resp = WordRepository.unlockAdvanced(w.wordId)
    if (resp != null) {
        activity.advancedQuotaUsed = resp.advancedQuotaUsed
        activity.advancedQuotaLimit = resp.advancedQuotaLimit
        // A still-locked response leaves the word unchanged, but the quotas and cards are still
        // refreshed.
        if (!resp.advancedLocked) {
            val updated = w.copy(advanced = resp.advanced, advancedLocked = false, advancedEmpty = resp.advancedEmpty)
            activity.words[position] = updated
        }
        activity.supportFragmentManager.fragments.filterIsInstance<WordCardFragment>().forEach { it.refreshCard() }
    }
    onDone(resp)
}
