/*
 * Runs VIP purchases through WeChat. purchasePlan checks a platform flag and the WeChat service,
 * then opens the mini program's profile page with the chosen plan. When the flag is off, it opens
 * the mini program home instead. purchasePlanViaAppPay takes a second route: it orders an in-app
 * payment from the server, passes the returned parameters to the WeChat service, and polls the
 * order status before refreshing the profile. Both mini program routes resolve the gh id through
 * ensureGhId, which shares cachedGhId. Results reach the user as toasts and, on most paths,
 * analytics and APM events.
 */
package com.velnonex.smartdict.profile

import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.account.WeChatPayParams
import com.velnonex.smartdict.account.WeChatPayResult
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartUserPayApi
import com.velnonex.smartdict.network.model.SmartDictPayStatusDto
import com.velnonex.smartdict.network.model.SubmitSmartDictPayReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object VipPurchaseHelper {
    private const val USE_APP_WECHAT_PAY = false
    /**
     * Sent as appId on both pay API calls, the order submission and the status query.
     */
    private val appId: Int = "30001".toIntOrNull() ?: 30001

    /**
     * Lazy, so the API client is only built by the first pay request.
     */
    private val payApi by lazy {
        NetworkModule.create(SmartUserPayApi::class.java)
    }

    /**
     * Holds the first non-blank gh id that ensureGhId finds. Nothing here resets it, so it lasts
     * as long as the object.
     */
    private var cachedGhId: String? = null

    suspend fun isMiniProgramPayEnabled(): Boolean {
        val info = ProfileExtrasRepository.loadPlatformInfo(0)
        // A null platform info or a missing flag both count as disabled.
        return info?.androidMiniProgramPayEnabled == true
    }

    suspend fun purchasePlanViaMiniProgram(activity: FragmentActivity, planId: String?, wxService: IWeChatService): Boolean {
        // ensureGhId may load platform info, so it runs on the IO dispatcher.
        val ghId = withContext(Dispatchers.IO) { ensureGhId(wxService) }
        // A blank id means neither the platform info nor the WeChat service had one.
        if (ghId.isBlank()) {
            ToastUtils.showToast(activity, activity.getString(R.string.wechat_mp_gh_not_configured))
            return false
        }
        val pid = planId?.trim().orEmpty()
        // Example: a planId of " vip 1 " trims to "vip 1" and gives "...openVip=1&planId=vip%201".
        // A null or blank planId drops the parameter.
        val ordinaryPage = if (pid.isEmpty()) "pages/profile/profile?openVip=1"
        else "pages/profile/profile?openVip=1&planId=${Uri.encode(pid)}"
        // The event records the untrimmed planId, not pid.
        AnalyticsTracker.trackEvent("vip_purchase_start", mapOf("plan_id" to planId.orEmpty(), "source" to "miniprogram"))
        val launched = wxService.launchMiniProgram(ordinaryPage)
        ApmTracker.trackAction(if (launched) "vip_launch_ok" else "vip_launch_fail", planId.orEmpty())
        if (launched) {
            ToastUtils.showToast(activity, activity.getString(R.string.wechat_mp_opening_pay))
        } else {
            ToastUtils.showToast(activity, activity.getString(R.string.wechat_mp_open_fail))
        }
        // True only means the mini program opened. Payment happens there and is not checked here.
        return launched
    }

    suspend fun purchasePlan(activity: FragmentActivity, planId: String?): Boolean {
        // With the flag off, it shows a long toast and tries to open the mini program home. It
        // ignores that launch result and always returns false.
        if (!isMiniProgramPayEnabled()) {
            Toast.makeText(
                activity.applicationContext,
                activity.getString(R.string.wechat_mp_offline_hint),
                Toast.LENGTH_LONG
            ).show()
            launchMiniProgramHome()
            return false
        }

        val wxService = ServiceManager.getService(IWeChatService::class.java)
        // An unavailable or missing service is checked before installation, so only one toast
        // shows.
        val wechatService = when {
            wxService == null || !wxService.isApiAvailable ->
                run {
                    ToastUtils.showToast(activity, activity.getString(R.string.wx_not_registered))
                    null
                }

            !wxService.isInstalled ->
                run {
                    ToastUtils.showToast(activity, activity.getString(R.string.wx_not_installed))
                    null
                }

            else -> wxService
        }
        if (wechatService == null) return false
        return purchasePlanViaMiniProgram(activity, planId, wechatService)
    }

    private suspend fun ensureGhId(wxService: IWeChatService): String {
        // A cached non-blank id skips the platform load entirely.
        cachedGhId?.takeUnless { it.isBlank() }?.let { return it }
        val info = ProfileExtrasRepository.loadPlatformInfo(0)
        val ghId = info?.miniProgramGhId?.trim().orEmpty()
        if (ghId.isNotBlank()) {
            cachedGhId = ghId
            // Only the platform-provided id is pushed to the service. The service's stored id,
            // the fallback below, is cached but not set.
            wxService.setMiniProgramGhId(ghId)
            return ghId
        }
        // Fallback when the platform info gives no id.
        val storedGhId = wxService.getMiniProgramGhId().trim()
        if (storedGhId.isNotBlank()) {
            cachedGhId = storedGhId
            return storedGhId
        }
        // The empty result is not cached, so the next call tries both sources again.
        return ""
    }

    suspend fun launchMiniProgramHome(): Boolean {
        val wxService = ServiceManager.getService(IWeChatService::class.java) ?: return false
        // Fails silently, with no toast, unlike purchasePlan.
        if (!wxService.isApiAvailable || !wxService.isInstalled) return false
        val ghId = withContext(Dispatchers.IO) { ensureGhId(wxService) }
        if (ghId.isBlank()) return false
        return wxService.launchMiniProgram("pages/home/home")
    }

    /** 直接走App微信支付（不用小程序）。 */
    suspend fun purchasePlanViaAppPay(activity: FragmentActivity, planId: String?, wxService: IWeChatService): Boolean {
        AnalyticsTracker.trackEvent("vip_purchase_start", mapOf("plan_id" to planId.orEmpty(), "source" to "wechat_app"))
        val resp = withContext(Dispatchers.IO) {
            // suspendRunCatching turns any thrown error into a null response. That null is then
            // handled like missing payment parameters.
            suspendRunCatching { payApi.submitSmartDictAppPay(appId = appId, body = SubmitSmartDictPayReq(planId = planId.orEmpty())) }.getOrNull()
        }
        val dto = resp?.takeIf { it.isSuccess }?.data
        // A success response is still rejected when nonceStr or outTradeNo is blank.
        if (dto == null || dto.nonceStr.isBlank() || dto.outTradeNo.isBlank()) {
            // Prefers the server's message over the local string. The analytics reason keeps only
            // its first 64 characters.
            val msg = resp?.msg.takeIf { !it.isNullOrBlank() } ?: activity.getString(R.string.wx_pay_params_missing)
            ToastUtils.showToast(activity, msg)
            AnalyticsTracker.trackEvent("vip_purchase_fail", mapOf("plan_id" to planId.orEmpty(), "source" to "wechat_app", "reason" to msg.take(64)))
            ApmTracker.trackAction("vip_order_fail", planId.orEmpty())
            return false
        }
        val orderNo = dto.outTradeNo
        when (wxService.pay(
            WeChatPayParams(
                outTradeNo = orderNo,
                appId = dto.appId,
                partnerId = dto.partnerId,
                prepayId = dto.prepayId,
                nonceStr = dto.nonceStr,
                timeStamp = dto.timeStamp,
                packageValue = dto.packageValue,
                sign = dto.sign
            )
        )) {
            WeChatPayResult.SUCCESS -> {
                // The client-side SUCCESS is not trusted. The server's status must confirm the
                // order, otherwise the purchase is reported as pending and false is returned.
                val ok = withContext(Dispatchers.IO) { waitPaySuccess(orderNo, retry = 5) }
                if (!ok) {
                    ToastUtils.showToast(activity, activity.getString(R.string.wx_pay_pending))
                    ApmTracker.trackAction("vip_pay_pending", planId.orEmpty())
                    return false
                }
            }
            WeChatPayResult.CANCEL -> {
                ToastUtils.showToast(activity, activity.getString(R.string.wx_pay_cancel))
                return false
            }
            WeChatPayResult.FAIL -> {
                ToastUtils.showToast(activity, activity.getString(R.string.wx_pay_fail))
                AnalyticsTracker.trackEvent("vip_purchase_fail", mapOf("plan_id" to planId.orEmpty(), "source" to "wechat_app", "reason" to "launch_fail"))
                ApmTracker.trackAction("vip_launch_fail", planId.orEmpty())
                return false
            }
        }
        // Only a user id above zero refreshes the profile page. It keeps the cached page's
        // notifyDot, or false if nothing is cached.
        val userId = ServiceManager.getService(IUserService::class.java)?.userId?.takeIf { it > 0 } ?: 0
        if (userId > 0) ProfileRepository.loadPage(userId, notifyDot = ProfileRepository.loadCachedPage(userId)?.notifyDot == true)
        ToastUtils.showToast(activity, activity.getString(R.string.wx_pay_success))
        AnalyticsTracker.trackEvent("vip_purchase_success", mapOf("plan_id" to planId.orEmpty(), "source" to "wechat_app"))
        ApmTracker.trackAction("vip_pay_success", planId.orEmpty())
        return true
    }

    /**
     * With retry = 5, it polls for i = 0..4 and waits 1 s after each of the first four. It then
     * makes one extra fetch, for six requests and about 4 s of waiting. Either payStatus or
     * tradeState equal to "SUCCESS" counts.
     */
    private suspend fun waitPaySuccess(orderNo: String, retry: Int): Boolean {
        repeat(retry) { i ->
            val status = fetchPayStatus(orderNo)
            if (status?.payStatus == "SUCCESS" || status?.tradeState == "SUCCESS") return true
            if (i < retry - 1) delay(1_000)
        }
        val last = fetchPayStatus(orderNo)
        return last?.payStatus == "SUCCESS" || last?.tradeState == "SUCCESS"
    }

    /**
     * Any exception or unsuccessful response becomes null, which waitPaySuccess treats as not yet
     * paid.
     */
    private suspend fun fetchPayStatus(orderNo: String): SmartDictPayStatusDto? {
        return suspendRunCatching {
            val resp = payApi.smartDictPayStatus(appId = appId, outTradeNo = orderNo)
            resp.takeIf { it.isSuccess }?.data
        }.getOrNull()
    }
}
