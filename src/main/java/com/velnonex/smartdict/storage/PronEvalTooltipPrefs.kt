/*
 * Holds two private storage key names, one for VIP users and one for non-VIP users.
 */
package com.velnonex.smartdict.storage

/**
 * 发音评估气泡提示「不再显示」按会员身份分开记录。
 */
object PronEvalTooltipPrefs {
    private const val KEY_VIP = "pron_eval_tooltip_dismissed_vip"
    private const val KEY_NON_VIP = "pron_eval_tooltip_dismissed_non_vip"
}
