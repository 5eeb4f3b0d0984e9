/*
 * Turns a WeChat payment into a suspend call. startPay places one CompletableDeferred in an atomic
 * slot, sends the PayReq, then suspends. cancelPendingPay, succeedPendingPay or failPendingPay
 * clears the slot and completes that deferred, which wakes startPay with the result.
 */
package com.velnonex.smartdict.account

import com.tencent.mm.opensdk.modelpay.PayReq
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicReference

object WeChatPayManager {
    private val pendingPay = AtomicReference<CompletableDeferred<WeChatPayResult>?>(null)

    suspend fun startPay(params: WeChatPayParams): WeChatPayResult {
        val api = WeChatAuthManager.getWxApi() ?: return WeChatPayResult.FAIL
        if (!api.isWXAppInstalled) return WeChatPayResult.FAIL

        val deferred = CompletableDeferred<WeChatPayResult>()
        // Only one payment may be pending at a time
        while (true) {
            // The swap succeeds only when no payment is pending. If another payment holds the
            // slot, this one fails at once. The loop repeats only if the slot was cleared between
            // the two checks.
            if (pendingPay.compareAndSet(null, deferred)) break
            if (pendingPay.get() != null) return WeChatPayResult.FAIL
        }

        val request = PayReq().apply {
            appId = params.appId
            partnerId = params.partnerId
            prepayId = params.prepayId
            // A blank package value is replaced with "Sign=WXPay".
            packageValue = params.packageValue.ifBlank { "Sign=WXPay" }
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            sign = params.sign
        }

        val ok = api.sendReq(request)
        if (!ok) {
            // The slot is cleared so a later payment can start.
            pendingPay.set(null)
            return WeChatPayResult.FAIL
        }
        // Suspends with no timeout until one of the complete methods below is called.
        return deferred.await()
    }

    fun cancelPendingPay() {
        // getAndSet completes each pending payment at most once, and a call when nothing is
        // pending does nothing.
        pendingPay.getAndSet(null)?.complete(WeChatPayResult.CANCEL)
    }

    fun succeedPendingPay() {
        pendingPay.getAndSet(null)?.complete(WeChatPayResult.SUCCESS)
    }

    fun failPendingPay() {
        pendingPay.getAndSet(null)?.complete(WeChatPayResult.FAIL)
    }
}
