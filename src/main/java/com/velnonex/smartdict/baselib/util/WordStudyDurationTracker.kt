/*
 * Measures study time on a word page and reports it to the report callback in increments. Within a
 * session, elapsed time since sessionStartMs is capped at 240 seconds, and reportedSec tracks how
 * much of it has been sent. Each report carries only the unsent remainder, together with a session
 * key and a once-key that keeps reports from repeating. Starting a session for a different word
 * closes the current one first.
 */
package com.velnonex.smartdict.baselib.util

/**
 * 单词页学习时长累计与上报。
 * 使用会话锚点 sessionStartMs，reportedSec 为累计值，上报 delta，sessionKey 去重。
 */
class WordStudyDurationTracker(
    private val report: (Int, Int, String, String, String) -> Unit
) {
    private var wordId: Int = 0
    private var sessionStartMs: Long = 0L
    private var reportedSec: Int = 0
    private var spellIndex: Int = 0
    private val onceKeys = mutableSetOf<String>()

    fun startSession(wordId: Int) {
        if (wordId <= 0) return
        // Calling again with the current word keeps the running session and its start time.
        if (this.wordId == wordId) return
        if (this.wordId > 0) {
            reportDuration(REASON_CLOSE)
        }
        this.wordId = wordId
        this.sessionStartMs = System.currentTimeMillis()
        this.reportedSec = 0
        this.spellIndex = 0
        this.onceKeys.clear()
    }

    fun endSession(): Int {
        val deltaSec = if (wordId > 0) {
            reportDuration(REASON_CLOSE)
        } else 0
        wordId = 0
        sessionStartMs = 0L
        reportedSec = 0
        spellIndex = 0
        onceKeys.clear()
        return deltaSec
    }

    fun getUnreportedSeconds(): Int {
        if (wordId <= 0 || sessionStartMs <= 0L) return 0
        val nowMs = System.currentTimeMillis()
        val elapsedSec = ((nowMs - sessionStartMs) / 1000L).toInt()
        val safeElapsedSec = if (elapsedSec < 0) 0 else elapsedSec
        val cappedElapsedSec = Math.min(safeElapsedSec, MAX_SESSION_SEC)
        // Example: 300 s elapsed with 100 s already reported gives min(300, 240) − 100 = 140.
        val deltaSec = cappedElapsedSec - reportedSec
        return if (deltaSec < 0) 0 else deltaSec
    }

    fun reportDuration(reason: String): Int {
        val sk = getSessionKey()
        val onceKey = "$sk:$reason"
        // The once-key is recorded before the delta is checked, so a reason that first fires with
        // nothing to report still returns 0 on any later call in the same session.
        if (!onceKeys.add(onceKey)) return 0
        val deltaSec = getUnreportedSeconds()
        if (deltaSec <= 0) return 0
        val validWordId = wordId
        if (validWordId <= 0) return deltaSec
        reportedSec += deltaSec
        report.invoke(validWordId, deltaSec, reason, sk, onceKey)
        return deltaSec
    }

    fun reportSpellDuration() {
        val deltaSec = getUnreportedSeconds()
        if (deltaSec <= 0) return
        // The index grows only when there is time to report, so each spell report in a session
        // gets its own key.
        spellIndex++
        val onceKey = "${getSessionKey()}:spell:$spellIndex"
        if (!onceKeys.add(onceKey)) return
        val validWordId = wordId
        if (validWordId <= 0) return
        reportedSec += deltaSec
        report.invoke(validWordId, deltaSec, REASON_SPELL, getSessionKey(), onceKey)
    }

    /**
     * The key combines the word id with the session start time, so a new session on the same word
     * gets a new key.
     */
    fun getSessionKey(): String = "${wordId}_$sessionStartMs"

    companion object {
        const val REASON_SPELL = "spell"
        const val REASON_CLOSE = "close"
        const val REASON_MASTERED = "mastered"
        private const val MAX_SESSION_SEC = 240 // 4分钟
    }
}
