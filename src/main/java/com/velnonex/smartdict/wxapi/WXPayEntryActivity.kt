/*
 * Receives WeChat payment callbacks and settles WeChatPayManager's pending payment as succeeded,
 * cancelled or failed. Both onCreate and onNewIntent pass the intent to dispatchPayIntent, whose
 * SDK handleIntent call leads to onResp. The activity finishes after every outcome.
 */
package com.velnonex.smartdict.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velnonex.smartdict.account.BuildConfig
import com.velnonex.smartdict.account.WeChatPayManager

private val WECHAT_MOBILE_APP_ID = BuildConfig.WECHAT_MOBILE_APP_ID

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        dispatchPayIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        dispatchPayIntent(intent)
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp) {
        if (resp is PayResp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> WeChatPayManager.succeedPendingPay()
                BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatPayManager.cancelPendingPay()
                else -> WeChatPayManager.failPendingPay()
            }
        } else {
            // Unlike the login entry, any response that is not a PayResp counts as a payment
            // failure.
            WeChatPayManager.failPendingPay()
        }
        finish()
    }

    /**
     * This is public, and a blank app id or an unhandled intent both fail the pending payment with
     * no reason attached.
     */
    fun dispatchPayIntent(intentData: Intent?) {
        if (WECHAT_MOBILE_APP_ID.isBlank()) {
            WeChatPayManager.failPendingPay()
            finish()
            return
        }
        val api = WXAPIFactory.createWXAPI(this, WECHAT_MOBILE_APP_ID, false)
        val handled = api.handleIntent(intentData, this)
        if (!handled) {
            WeChatPayManager.failPendingPay()
            finish()
        }
    }
}
