/*
 * Saves the flag through PropertyStorage under one fixed key; this object only writes it.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.storage.PropertyStorage

/**
 * 「我认识」确认弹窗的“不再提醒”持久化开关。
 */
object MasteredConfirmStore {
    private const val KEY = "skipMasteredConfirm"

    /** 写入“不再提醒”开关 */
    fun setSkip(skip: Boolean) {
        PropertyStorage.putBoolean(KEY, skip)
    }
}
