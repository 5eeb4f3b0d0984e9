package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.StudyDurationReporter

/** 学习时长上报回调：把参数转交给 StudyDurationReporter。 */
class StudyDurationCallback : (Any?, Any?, Any?, Any?, Any?) -> Unit {
    /**
     * Arguments are cast in this order; only reason may be null, and any other null or wrong
     * type throws.
     */
    override fun invoke(wordId: Any?, durationSec: Any?, reason: Any?, sessionKey: Any?, idempotencyKey: Any?) {
        StudyDurationReporter.enqueue(
            wordId as Int,
            durationSec as Int,
            reason as String?,
            sessionKey as String,
            idempotencyKey as String,
        )
    }
}
