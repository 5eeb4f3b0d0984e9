/*
 * Runs the login screen, which offers WeChat one-tap login, QR-code login and password login, and
 * opens the main screen once any of them succeeds. Each path gets a result from AuthRepository and
 * passes it to handleLoginResponse, which stores the token and profile and then navigates. The
 * flag loggingIn, the onStop timestamp and the delayed check in onResume work together to cancel a
 * one-tap request when the user returns quickly without finishing it in WeChat. The QR path is
 * driven by SDK callbacks, which are moved to the UI thread before they touch the dialog views.
 */
package com.velnonex.smartdict.account

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.tencent.mm.opensdk.diffdev.OAuthListener
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * True only while the coroutine in wechatLogin is running; password and QR logins never set
     * it. It disables the WeChat button and lets onStop and onResume track a pending one-tap
     * request.
     */
    private var loggingIn = false

    private lateinit var btnWechatLogin: MaterialButton
    private lateinit var tvHint: TextView
    private lateinit var tvError: TextView
    /**
     * Zero means no stop was recorded. onStop sets it only while loggingIn is true, and each
     * onResume that gets past its first check resets it.
     */
    private var authPausedAt = 0L
    /**
     * Cancelled on every resume and on destroy, so at most one delayed dismissal check is pending
     * at a time.
     */
    private var chooserDismissCheckJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An existing session skips setContentView and returns, so the lateinit views stay unset
        // on this path; nothing before onDestroy may touch them.
        val service = ServiceManager.getService(IUserService::class.java)
        if (service?.isLoggedIn == true) {
            ServiceManager.getService(IUserService::class.java)?.openMainFromLogin(this)
            return
        }

        setContentView(R.layout.activity_login)

        btnWechatLogin = findViewById(R.id.btnLoginWechat)
        tvHint = findViewById(R.id.tvHint)
        tvError = findViewById(R.id.tvError)
        // The message passed here is the same string that wechatLogin ignores, so a request ended
        // this way is neither reported nor shown as an error.
        WeChatAuthManager.failPendingAuth("已取消微信登录")

        // Back closes every activity in this task instead of returning to an earlier screen.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishAffinity()
                }
            },
        )

        // This must run after the findViewById calls above, because it writes to the lateinit
        // views.
        updateLoginButton()

        // LoginDialogClickListener: 0 = WeChat one-tap, 1 = QR dialog, other = password dialog.
        btnWechatLogin.setOnClickListener(LoginDialogClickListener(this, 0))
        findViewById<TextView>(R.id.tvQrLogin).setOnClickListener(LoginDialogClickListener(this, 1))
        findViewById<TextView>(R.id.tvPasswordLogin).setOnClickListener(LoginDialogClickListener(this, 2))
    }

    override fun onDestroy() {
        chooserDismissCheckJob?.cancel()
        WeChatAuthManager.failPendingAuth("已取消微信登录")
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        chooserDismissCheckJob?.cancel()
        // The check applies only while a one-tap request is both in flight here and still pending
        // in WeChatAuthManager.
        if (!loggingIn || !WeChatAuthManager.hasPendingAuth()) {
            return
        }

        val pausedDuration = if (authPausedAt > 0L) {
            System.currentTimeMillis() - authPausedAt
        } else {
            0L
        }
        authPausedAt = 0L
        // For example, a stop followed by a resume 600 ms later gives 600, which is in range, so
        // the check is scheduled. A gap of 0 (no stop recorded) or 5000 ms returns without
        // scheduling it.
        if (pausedDuration !in 1L..1_000L) {
            return
        }

        // 短暂离开后回到前台而授权仍未结束时，视为微信选择器已被关闭：
        // 短延迟复检，若仍在等待则取消本次授权。
        chooserDismissCheckJob = lifecycleScope.launch {
            delay(250)
            if (loggingIn && WeChatAuthManager.hasPendingAuth()) {
                WeChatAuthManager.failPendingAuth("已取消微信登录")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (loggingIn) {
            authPausedAt = System.currentTimeMillis()
        }
    }

    /**
     * 发起微信原生登录。
     */
    fun wechatLogin() {
        // Ignores repeated taps while a request is in flight. The readiness checks repeat the
        // conditions updateLoginButton uses and report them inline.
        if (loggingIn) return
        if (!WeChatAuthManager.isMobileAppReady) {
            showError(getString(R.string.wechat_login_not_configured))
            return
        }
        if (!WeChatAuthManager.isWeixinInstalled()) {
            showError(getString(R.string.wechat_not_installed))
            return
        }

        showError(null)
        // The flag is set before updateLoginButton runs, so the button shows its in-progress state
        // and disables itself.
        loggingIn = true
        updateLoginButton()

        lifecycleScope.launch {
            try {
                val authCode = WeChatAuthManager.requestWeixinAppLogin()
                authCode.onSuccess { code ->
                    AuthRepository.weixinAppLogin(code).onSuccess { dto ->
                        handleLoginResponse(dto)
                    }.onFailure {
                        reportLoginFailure(it)
                        showError(it.message)
                    }
                }.onFailure {
                    // A failure carrying the cancellation string is treated as a user cancel and
                    // stays silent.
                    if (it.message != "已取消微信登录") {
                        reportLoginFailure(it)
                        showError(it.message)
                    }
                }
            } finally {
                // The finally block resets the flag and the button on success, on failure and on
                // coroutine cancellation.
                clearLoggingIn()
                updateLoginButton()
            }
        }
    }

    private fun handleLoginResponse(dto: LoginResponseDto) {
        // smartUserProfile takes precedence over profile. A missing user id is stored as 0.
        val profile = dto.smartUserProfile ?: dto.profile
        val userId = dto.user?.id ?: 0
        PropertyStorage.putString("token", dto.token)
        PropertyStorage.putLong(dto.expiresAt, "token_expired")
        PropertyStorage.putInt(userId, "user_id")

        // 持久化头像和昵称
        val nick = profile?.nickName
            ?.takeIf { it.isNotBlank() }
            ?: dto.user?.nickName
                ?.takeIf { it.isNotBlank() }
            ?: dto.user?.username
                ?: ""
        PropertyStorage.putString("nickname", nick)
        PropertyStorage.putString("avatar_url", profile?.avatarUrl ?: "")

        // Logged-in state is reported as true only when the token is non-empty, even though
        // everything above has already been stored.
        UserServiceImpl.notifyLoginState(dto.token.isNotEmpty())
        AnalyticsTracker.trackEvent("login_success", mapOf())
        ApmTracker.trackAction("login_success", "")
        ToastUtils.showToast(this, getString(R.string.login_success))
        ServiceManager.getService(IUserService::class.java)?.openMainFromLogin(this)
    }

    private fun clearLoggingIn() {
        loggingIn = false
    }

    // ── 密码登录弹窗 ──（弹窗由 LoginDialogClickListener 构建，PasswordLoginClickListener 校验输入）

    fun passwordLogin(
        account: String,
        password: String,
        dialog: AlertDialog,
        tvError: TextView,
        btnLogin: MaterialButton,
    ) {
        // This does not use loggingIn. On failure it re-enables btnLogin and restores its label,
        // and on success it dismisses the dialog before navigating.
        lifecycleScope.launch {
            AuthRepository.passwordLogin(account, password).onSuccess { dto ->
                dialog.dismiss()
                handleLoginResponse(dto)
            }.onFailure {
                reportLoginFailure(it)
                tvError.text = it.message
                tvError.visibility = View.VISIBLE
                btnLogin.isEnabled = true
                btnLogin.text = getString(R.string.password_login)
            }
        }
    }

    /**
     * 扫码登录的 SDK 回调：二维码 → QrLoginImageRunnable，已扫码 → 状态文字，结果 → QrLoginAuthRunnable；
     * 超时另由 QrExpiredRunnable 把二维码置为过期。
     */
    fun qrLoginListener(
        dialog: AlertDialog,
        loading: ProgressBar,
        ivQrcode: ImageView,
        tvStatus: TextView,
        tvExpired: TextView,
        btnRetry: MaterialButton,
    ): OAuthListener = object : OAuthListener {
        override fun onAuthGotQrcode(qrcodeImgPath: String?, imgBuf: ByteArray?) {
            // SDK callbacks are moved to the UI thread. The runnables drop callbacks that arrive
            // after the dialog is closed.
            runOnUiThread(QrLoginImageRunnable(dialog, imgBuf, loading, ivQrcode, tvStatus, this@LoginActivity, tvExpired, btnRetry))
        }

        override fun onQrcodeScanned() {
            runOnUiThread {
                if (dialog.isShowing) tvStatus.text = getString(R.string.qr_login_scanned)
            }
        }

        // The result runnable is always posted. On timeout QrExpiredRunnable is posted after it,
        // so the expiry display runs second.
        override fun onAuthFinish(errCode: OAuthErrCode, authCode: String?) {
            runOnUiThread(QrLoginAuthRunnable(dialog, errCode, authCode, tvExpired, tvStatus, this@LoginActivity, loading, ivQrcode, btnRetry))
            if (errCode == OAuthErrCode.WechatAuth_Err_Timeout) {
                runOnUiThread(QrExpiredRunnable(dialog, ivQrcode, tvExpired, tvStatus, this@LoginActivity))
            }
        }
    }

    /**
     * This must be called from a coroutine. A failure without a message falls back to the generic
     * QR failure text.
     */
    suspend fun exchangeAuthCode(
        authCode: String,
        dialog: AlertDialog,
        loading: ProgressBar,
        ivQrcode: ImageView,
        tvExpired: TextView,
        tvStatus: TextView,
        btnRetry: MaterialButton,
    ) {
        AuthRepository.weixinAppLogin(authCode).onSuccess { dto ->
            dialog.dismiss()
            handleLoginResponse(dto)
        }.onFailure {
            reportLoginFailure(it)
            showQrError(loading, ivQrcode, tvExpired, tvStatus, btnRetry, it.message ?: getString(R.string.qr_login_failed))
        }
    }

    private fun reportLoginFailure(error: Throwable) {
        // A null message becomes "" and the reason is cut to 64 characters. The same reason goes
        // to both trackers.
        val reason = error.message.orEmpty().take(64)
        AnalyticsTracker.trackEvent("login_fail", mapOf("reason" to reason))
        ApmTracker.trackAction("login_fail", reason)
    }

    /**
     * The cases are checked in order, so configuration and installation problems override the
     * in-progress state.
     */
    private fun updateLoginButton() {
        when {
            !WeChatAuthManager.isMobileAppReady -> {
                btnWechatLogin.isEnabled = false
                tvHint.text = getString(R.string.wechat_login_not_configured)
            }
            !WeChatAuthManager.isWeixinInstalled() -> {
                btnWechatLogin.isEnabled = false
                tvHint.text = getString(R.string.wechat_not_installed)
            }
            loggingIn -> {
                btnWechatLogin.isEnabled = false
                tvHint.text = getString(R.string.wechat_login_in_progress)
            }
            else -> {
                btnWechatLogin.isEnabled = true
                tvHint.text = getString(R.string.wechat_login_hint)
            }
        }
    }

    private fun showError(message: String?) {
        // A null or blank message hides the error view instead of showing empty text.
        if (message.isNullOrBlank()) {
            tvError.visibility = View.GONE
        } else {
            tvError.text = message
            tvError.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * 扫码登录：拉取微信签名 → 启动 SDK（二维码由 listener 显示）。Retry 重复整个流程。
         */
        @JvmStatic
        fun startQrLogin(
            btnRetry: MaterialButton,
            ivQrcode: ImageView,
            tvExpired: TextView,
            loading: ProgressBar,
            tvStatus: TextView,
            activity: LoginActivity,
            listener: OAuthListener,
        ) {
            // Resets the dialog to its loading state before the signature is fetched. Retry calls
            // this again, so each attempt starts from the same state.
            btnRetry.visibility = View.GONE
            ivQrcode.visibility = View.GONE
            tvExpired.visibility = View.GONE
            loading.visibility = View.VISIBLE
            tvStatus.text = activity.getString(R.string.qr_login_loading)
            activity.lifecycleScope.launch {
                AuthRepository.wechatQrLoginSign().onSuccess { sign ->
                    val started = WeChatAuthManager.startQrLogin(
                        sign.appId,
                        sign.nonceStr,
                        sign.timestamp,
                        sign.signature,
                        listener,
                    )
                    // A signature that arrives but that the SDK refuses to start with shows the
                    // same error as a failed fetch.
                    if (!started) {
                        showQrError(loading, ivQrcode, tvExpired, tvStatus, btnRetry, activity.getString(R.string.qr_login_start_failed))
                    }
                }.onFailure {
                    showQrError(loading, ivQrcode, tvExpired, tvStatus, btnRetry, it.message ?: activity.getString(R.string.qr_login_start_failed))
                }
            }
        }

        /**
         * Shows [message] with the Retry button. A QR code already shown stays, so that an expired
         * one can be dimmed by QrExpiredRunnable.
         */
        @JvmStatic
        fun showQrError(
            loading: ProgressBar,
            ivQrcode: ImageView,
            tvExpired: TextView,
            tvStatus: TextView,
            btnRetry: MaterialButton,
            message: String,
        ) {
            // The visibility of ivQrcode is left unchanged, unlike the other views.
            loading.visibility = View.GONE
            tvExpired.visibility = View.GONE
            tvStatus.text = message
            btnRetry.visibility = View.VISIBLE
        }
    }
}
