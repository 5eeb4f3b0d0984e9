/*
 * Constant error-type strings for APM reporting, shaped as the type argument of
 * ApmTracker.reportError.
 */
package com.velnonex.smartdict.baselib.apm

/** APM 上报用的错误类型。 */
object ApmErrorTypes {
    const val WORD_PAGE_LOAD_FAIL = "word_page_load_fail"
    const val KNOWLEDGE_DETAIL_LOAD_FAIL = "knowledge_detail_load_fail"
    const val WORD_AUDIO_PLAY_FAIL = "word_audio_play_fail"
    const val KNOWLEDGE_AUDIO_PLAY_FAIL = "knowledge_audio_play_fail"
}
