/*
 * Deduplicates playback-failure reports with one flag: only the first report after construction or
 * reset reaches ApmTracker and the toast.
 */
package com.velnonex.smartdict.baselib.apm

/**
 * 播放失败去重上报：在调用 [reset] 之前，只把第一次失败写入 APM 并触发 Toast。
 */
class PlaybackFailReporter(
    private val apmType: String,
    private val showToast: () -> Unit,
) {
    private var reported = false

    /** 记录一次播放失败。首次失败时上报并提示，之后忽略重复回调。 */
    fun report(detail: String) {
        if (reported) return
        reported = true
        ApmTracker.reportError(apmType, detail)
        showToast()
    }

    /** 重置状态，使新的失败可以再次上报。 */
    fun reset() {
        reported = false
    }
}
