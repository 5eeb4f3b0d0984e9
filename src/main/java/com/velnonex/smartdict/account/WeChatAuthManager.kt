/*
 * Wraps the WeChat Open SDK for app login, QR-code login and launching or sharing a mini program.
 * init must run first with a non-blank configured mobile app id; until then wxApi stays null, and
 * the methods that use it return false or a failure. App login is a handshake:
 * requestWeixinAppLogin parks a deferred in pendingAuth, sends a SendAuth request, and suspends
 * until a callback calls completePendingAuth or one of the reject methods, or 45 seconds pass. QR
 * login keeps at most one IDiffDevOAuth session, and each new start replaces the old one.
 */
package com.velnonex.smartdict.account

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth
import com.tencent.mm.opensdk.diffdev.OAuthListener
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velnonex.smartdict.baselib.util.ViewShareCapture
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference

object WeChatAuthManager {

    private var wxApi: IWXAPI? = null

    /**
     * The current QR session, kept so stopQrAuth can detach its listeners and stop it.
     */
    private var qrOAuth: IDiffDevOAuth? = null

    private var mobileAppId: String = ""

    private var miniProgramGhId: String = ""

    // 0 = release, 1 = develop, 2 = trial
    private var miniProgramType: Int = 0

    /**
     * A blank app id returns early and leaves all state unchanged. The mini-program type is
     * matched case-insensitively, so "Trial" gives 2, and any unrecognised value gives 0.
     */
    fun init(context: Application) {
        val appId = BuildConfig.WECHAT_MOBILE_APP_ID
        if (appId.isBlank()) return
        mobileAppId = appId
        miniProgramGhId = BuildConfig.WECHAT_MINI_GH_ID.trim()
        miniProgramType = when (BuildConfig.WECHAT_MINI_TYPE.lowercase()) {
            "develop", "developer" -> 1
            "trial" -> 2
            else -> 0
        }
        wxApi = WXAPIFactory.createWXAPI(context.applicationContext, appId, true).apply {
            registerApp(appId)
        }
    }

    val isMobileAppReady: Boolean
        get() = mobileAppId.isNotBlank() && wxApi != null

    fun isWeixinInstalled(): Boolean = wxApi?.isWXAppInstalled == true

    /**
     * Returns false without sending when there is no API, WeChat is not installed, or no gh id is
     * set; a blank path falls back to the default page.
     */
    fun launchMiniProgram(path: String = "pages/profile/profile"): Boolean {
        val api = wxApi ?: return false
        if (!api.isWXAppInstalled || miniProgramGhId.isBlank()) return false
        val req = WXLaunchMiniProgram.Req().apply {
            userName = miniProgramGhId
            this.path = path.ifBlank { "pages/profile/profile" }
            miniprogramType = this@WeChatAuthManager.miniProgramType
        }
        return api.sendReq(req)
    }

    fun shareMiniProgram(
        title: String,
        description: String,
        path: String = "pages/buddies/buddies",
        h5Url: String = BuildConfig.WECHAT_SHARE_H5_URL,
        thumbBytes: ByteArray? = null,
    ): Boolean {
        val api = wxApi ?: return false
        // Uses the same guards as launchMiniProgram. Blank h5Url and path values fall back to
        // their defaults.
        if (!api.isWXAppInstalled || miniProgramGhId.isBlank()) return false
        val miniObj = WXMiniProgramObject().apply {
            webpageUrl = h5Url.ifBlank { "https://share.example" }
            userName = miniProgramGhId
            this.path = path.ifBlank { "pages/buddies/buddies" }
            miniprogramType = this@WeChatAuthManager.miniProgramType
            withShareTicket = false
        }
        // Thumbnails above 128 KB are re-compressed; a solid-colour placeholder is used when none is available
        val thumb = thumbBytes?.takeIf { it.isNotEmpty() }?.let { bytes ->
            if (bytes.size <= ViewShareCapture.WECHAT_HD_MAX_BYTES) {
                bytes
            } else {
                // Bytes that cannot be decoded give a null bitmap, so this branch yields null and
                // the run block below builds the placeholder instead; a decoded bitmap is recycled
                // once it has been compressed.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val compressed = if (bitmap != null) {
                    ViewShareCapture.compressToLimit(bitmap)
                } else {
                    null
                }
                bitmap?.recycle()
                compressed
            }
        } ?: run {
            // The placeholder is a 160×128 RGB_565 bitmap filled with one colour and encoded as
            // JPEG at quality 80.
            val placeholder = Bitmap.createBitmap(160, 128, Bitmap.Config.RGB_565)
            Canvas(placeholder).drawColor(Color.parseColor("#4F6AF0"))
            val out = ByteArrayOutputStream()
            placeholder.compress(Bitmap.CompressFormat.JPEG, 80, out)
            placeholder.recycle()
            out.toByteArray()
        }
        val msg = WXMediaMessage(miniObj).apply {
            this.title = title
            this.description = description
            thumbData = thumb
        }
        val req = SendMessageToWX.Req().apply {
            // The timestamp suffix gives each share request its own transaction id; the session
            // scene sends the share to a chat.
            transaction = "mini_share_" + System.currentTimeMillis()
            this.message = msg
            scene = SendMessageToWX.Req.WXSceneSession
        }
        return api.sendReq(req)
    }

    fun startQrLogin(
        appId: String,
        nonceStr: String,
        timestamp: String,
        signature: String,
        listener: OAuthListener,
    ): Boolean {
        // Stopping first detaches and ends any earlier QR session. If the factory returns null,
        // qrOAuth is left null and the method returns false.
        stopQrAuth()
        val auth = DiffDevOAuthFactory.getDiffDevOAuth() ?: return false
        qrOAuth = auth
        return auth.auth(appId, WECHAT_AUTH_SCOPE, nonceStr, timestamp, signature, listener)
    }

    fun stopQrAuth() {
        qrOAuth?.apply {
            removeAllListeners()
            stopAuth()
        }
        qrOAuth = null
    }

    /**
     * Blank values are ignored so the configured gh id is kept; other values are trimmed.
     */
    fun setMiniProgramGhId(ghId: String) {
        if (ghId.isNotBlank()) miniProgramGhId = ghId.trim()
    }

    private const val WECHAT_AUTH_SCOPE = "snsapi_userinfo"
    private const val WECHAT_AUTH_STATE = "smartdict_weixin_app_login"

    const val AUTH_CANCELLED_MESSAGE = "已取消微信登录"

    /**
     * Holds at most one in-flight app login. Every completion path clears it with getAndSet(null),
     * so the deferred completes once and later callbacks do nothing; a cancelled wait releases it too.
     */
    private val pendingAuth = AtomicReference<CompletableDeferred<Result<String>>?>(null)

    fun getWxApi(): IWXAPI? = wxApi

    fun getMiniProgramGhId(): String = miniProgramGhId

    fun hasPendingAuth(): Boolean = pendingAuth.get() != null

    /**
     * Does nothing when no login is pending or the slot has already been taken.
     */
    fun completePendingAuth(code: String) {
        pendingAuth.getAndSet(null)?.complete(Result.success(code))
    }

    fun cancelPendingAuth() {
        rejectPendingAuth(AUTH_CANCELLED_MESSAGE)
    }

    fun rejectPendingAuth(message: String) {
        pendingAuth.getAndSet(null)?.complete(Result.failure(IllegalStateException(message)))
    }

    /**
     * Failing and cancelling both end in rejectPendingAuth, which carries the message in an
     * IllegalStateException.
     */
    fun failPendingAuth(message: String) {
        rejectPendingAuth(message)
    }

    suspend fun requestWeixinAppLogin(): Result<String> {
        val api = wxApi ?: return Result.failure(IllegalStateException("未配置微信移动应用 AppID"))
        if (!api.isWXAppInstalled) return Result.failure(IllegalStateException("请先安装微信"))
        val deferred = CompletableDeferred<Result<String>>()
        // compareAndSet lets only one login be in flight; a second caller fails at once without
        // sending a request.
        if (!pendingAuth.compareAndSet(null, deferred)) {
            return Result.failure(IllegalStateException("微信登录进行中，请稍候"))
        }

        val req = SendAuth.Req().apply {
            scope = WECHAT_AUTH_SCOPE
            state = WECHAT_AUTH_STATE
        }
        if (!api.sendReq(req)) {
            // The slot is cleared here so the next attempt can start after a failed launch.
            pendingAuth.set(null)
            return Result.failure(
                IllegalStateException("拉起微信失败，请检查移动应用 AppID 与包名/签名配置"),
            )
        }

        // The WeChat callback completes the deferred with the auth code or an error
        return try {
            withTimeout(45_000) {
                deferred.await()
            }
        } catch (e: TimeoutCancellationException) {
            // The timed-out deferred is never awaited again, so the returned failure is built
            // separately from the one stored in it.
            failPendingAuth("微信授权超时，请重试")
            Result.failure(IllegalStateException("微信授权超时，请重试"))
        } finally {
            // The slot is cleared only if it still holds this call's deferred, so a newer request
            // that took the slot after completion is not wiped.
            pendingAuth.compareAndSet(deferred, null)
        }
    }
}
