/*
 * Outcome returned by startPay. FAIL also covers a missing app and a failed send.
 */
package com.velnonex.smartdict.account

enum class WeChatPayResult {
    SUCCESS,
    CANCEL,
    FAIL
}
