/*
 * Logs the user out: it sends a platform logout receipt on a background scope, then clears the
 * study-reminder state and the account session on the main thread, and finally calls the caller's
 * callback. If the receipt fails while an auth token exists, the device token, the auth token and
 * a timestamp are saved to PropertyStorage under the pending keys. retryPendingLogout reads those
 * keys back as a PlatformLogoutPending.Pending and sends the receipt again with the saved token.
 * Both paths share the same scope and the same API call.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import android.util.Log
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.model.MarkPlatformLogoutReq
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 退出账号：先尝试调用平台注销回执，再清理本地订阅与凭证。
 *
 * 网络失败不阻塞用户退出；凭证会以 pending 形式保存，[retryPendingLogout]
 * 在下次启动时重试，直至回执成功、记录过期、服务端返回 401–403 或用户已重新登录。
 */
object StudyReminderLogout {

    private const val TAG = "StudyReminderLogout"

    /**
     * SupervisorJob keeps one failed launch from cancelling the shared scope, so later logout and
     * retry calls can still run on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun performLogout(context: Context, onDone: () -> Any?) {
        // Only the application context is kept, so the caller's activity is not held while the
        // network call runs.
        val app: Context = context.applicationContext
        scope.launch {
            // A blank or missing value becomes null, so the request carries no device token rather
            // than an empty one.
            val deviceToken = (DebugExtrasRegistry.provider?.debugExtras.orEmpty().trim())
                .takeIf { it.isNotBlank() }
            // The token is read here, before logout() runs further down. It becomes an empty
            // string when the service or its token is absent.
            val token = ServiceManager.getService(IUserService::class.java)
                ?.token
                ?.trim()
                .orEmpty()
            // runCatching lets any request failure fall through to the local cleanup below, so a
            // network error never stops the user from logging out.
            val logoutAck = runCatching {
                val api = NetworkModule.create(SmartUserProfileApi::class.java)
                api.markPlatformLogout(
                    appId = ClientContext.APP_ID.toInt(),
                    body = MarkPlatformLogoutReq(
                        platform = ClientContext.PLATFORM,
                        deviceToken = deviceToken
                    ),
                    tokenOverride = token
                )
            }
            if (logoutAck.isSuccess) {
                PlatformLogoutPending.clearPending()
            } else {
                val e: Throwable? = logoutAck.exceptionOrNull()
                Log.w(TAG, "markPlatformLogout failed, save pending for retry", e)
                // A record is saved only when a token exists, because retryPendingLogout treats a
                // blank auth token as no record at all.
                if (token.isNotEmpty()) {
                    PropertyStorage.putString(
                        "platform_logout_pending_device_token",
                        deviceToken.orEmpty()
                    )
                    PropertyStorage.putString(
                        "platform_logout_pending_auth_token",
                        token
                    )
                    // The time is stored as a decimal string. The retry path parses it back with
                    // toLongOrNull and falls back to 0 if that fails.
                    PropertyStorage.putString(
                        "platform_logout_pending_at_ms",
                        System.currentTimeMillis().toString()
                    )
                }
            }
            // This block runs whether or not the receipt succeeded, and it runs after the pending
            // record is written.
            withContext(Dispatchers.Main) {
                StudyReminderScheduler.cancelAllAlarms(app)
                PropertyStorage.putBoolean("study_reminder_subscribed", false)
                PropertyStorage.remove("study_reminder_goal_met_date")
                PropertyStorage.remove("study_reminder_next_word")
                PropertyStorage.remove("study_reminder_daily_goal")
                PropertyStorage.remove("study_reminder_learned_today")
                PropertyStorage.remove("study_reminder_learned_today_date")
                PropertyStorage.remove("study_reminder_streak_days")
                PropertyStorage.remove("study_reminder_active_book_code")
                PropertyStorage.remove("study_reminder_active_book_name")
                PropertyStorage.putBoolean("study_reminder_logged_out", true)
                StudyReminderWidgetUpdater.refreshWidgets()
                // The session is cleared after the token has already been captured and saved, and
                // onDone runs last, once all local state is reset.
                ServiceManager.getService(IUserService::class.java)?.logout()
                onDone()
            }
        }
    }

    /**
     * Resends a saved logout receipt. It returns at once without launching anything when no auth
     * token is stored.
     */
    fun retryPendingLogout() {
        // 读取待重试的注销记录，没有 auth token 时视为无记录
        val authToken = PropertyStorage.getString("platform_logout_pending_auth_token", "")
        val pending = if (authToken.isBlank()) {
            null
        } else {
            val deviceToken = PropertyStorage.getString("platform_logout_pending_device_token", "")
                .takeIf { it.isNotBlank() }
            // A missing or unparsable timestamp becomes 0, and that value is passed to Pending for
            // its isExpired check.
            val atMs = PropertyStorage.getString("platform_logout_pending_at_ms", "0").toLongOrNull() ?: 0L
            PlatformLogoutPending.Pending(deviceToken, authToken, atMs)
        } ?: return
        scope.launch {
            // 当前已登录时放弃待重试的注销回执
            if (ServiceManager.getService(IUserService::class.java)?.isLoggedIn == true) {
                PlatformLogoutPending.clearPending()
                return@launch
            }
            if (pending.isExpired()) {
                PlatformLogoutPending.clearPending()
                return@launch
            }
            runCatching {
                val api = NetworkModule.create(SmartUserProfileApi::class.java)
                api.markPlatformLogout(
                    appId = ClientContext.APP_ID.toInt(),
                    body = MarkPlatformLogoutReq(
                        platform = ClientContext.PLATFORM,
                        deviceToken = pending.deviceToken
                    ),
                    tokenOverride = pending.authToken
                )
            }.onSuccess {
                PlatformLogoutPending.clearPending()
                Log.i(TAG, "pending logout retried, code=${it.code}")
            }.onFailure { e ->
                val httpCode = (e as? HttpException)?.code()
                // A null code is not in the range, so non-HTTP failures keep the record for the
                // next launch. A 401, 402 or 403 means the saved token will not be accepted, so
                // retrying is pointless and the record is cleared.
                if (httpCode in 401..403) {
                    PlatformLogoutPending.clearPending()
                } else {
                    Log.w(TAG, "pending logout retry failed, keep for next launch", e)
                }
            }
        }
    }
}
