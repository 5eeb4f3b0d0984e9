/*
 * Receives WeChat login callbacks and settles WeChatAuthManager's pending auth. Every intent,
 * whether it arrives at launch or on a reused instance, passes through dispatchWeChatIntent, which
 * hands it to the WeChat SDK. The SDK then calls onResp, which maps the error code to complete,
 * cancel or reject and closes the activity. If the app id is blank or the SDK rejects the intent,
 * the pending auth is rejected and the activity closes before onResp runs.
 */
package com.velnonex.smartdict.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velnonex.smartdict.account.BuildConfig
import com.velnonex.smartdict.account.WeChatAuthManager

private val WECHAT_MOBILE_APP_ID = BuildConfig.WECHAT_MOBILE_APP_ID

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatchWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This updates the stored intent so that later getIntent calls see the newest callback
        // rather than the launch intent.
        setIntent(intent)
        dispatchWeChatIntent(intent)
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    val authCode = resp.code
                    // An ERR_OK response without a code is still treated as a rejection, so the
                    // pending auth is always settled.
                    if (authCode.isNullOrBlank()) {
                        WeChatAuthManager.rejectPendingAuth("微信未返回授权 code")
                    } else {
                        WeChatAuthManager.completePendingAuth(authCode)
                    }
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    WeChatAuthManager.cancelPendingAuth()
                }
                else -> {
                    // When errStr is null, the message carries the numeric code instead.
                    WeChatAuthManager.rejectPendingAuth(
                        resp.errStr ?: "微信授权失败(${resp.errCode})"
                    )
                }
            }
        }
        // This runs for every response. A response that is not a SendAuth.Resp closes the activity
        // without touching the pending auth.
        finish()
    }

    private fun dispatchWeChatIntent(intentData: Intent?) {
        if (WECHAT_MOBILE_APP_ID.isBlank()) {
            WeChatAuthManager.rejectPendingAuth("未配置 WECHAT_MOBILE_APP_ID")
            finish()
            return
        }
        // A fresh API instance is created for each dispatched intent.
        val api = WXAPIFactory.createWXAPI(this, WECHAT_MOBILE_APP_ID, false)
        val handled = api.handleIntent(intentData, this)
        if (!handled) {
            WeChatAuthManager.rejectPendingAuth("微信回调无效")
            finish()
        }
    }
}
