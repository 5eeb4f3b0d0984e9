/*
 * Holds the storage key names for pronunciation-evaluation settings and the default maximum record
 * count.
 */
package com.velnonex.smartdict.storage

/** 发音评估相关持久化配置 */
object PronEvalConfig {

    private const val KEY = "pron_eval_max_records"
    private const val KEY_FORCE_WEBAPI = "pron_eval_force_webapi"

    /** 默认最大发音记录数 */
    const val DEFAULT = 500
}
