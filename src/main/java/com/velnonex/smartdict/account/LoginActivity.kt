package com.velnonex.smartdict.account

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.EditText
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

    private var loggingIn = false

    private lateinit var btnWechatLogin: MaterialButton
    private lateinit var tvHint: TextView
    private lateinit var tvError: TextView
    private var authPausedAt = 0L
    private var chooserDismissCheckJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val service = ServiceManager.getService(IUserService::class.java)
        // When already logged in, return before setContentView. The lateinit views stay unset, and
        // onResume returns early because loggingIn is false.
        if (service?.isLoggedIn() == true) {
            ServiceManager.getService(IUserService::class.java)?.showLogin(this)
            return
        }

        setContentView(R.layout.activity_login)

        btnWechatLogin = findViewById(R.id.btnLoginWechat)
        tvHint = findViewById(R.id.tvHint)
        tvError = findViewById(R.id.tvError)
        // Any pending auth is ended as a cancellation before this screen offers a new login.
        WeChatAuthManager.failPendingAuth("已取消微信登录")

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back exits every activity in this task instead of returning to the previous
                    // screen.
                    finishAffinity()
                }
            },
        )

        updateLoginButton()

        btnWechatLogin.setOnClickListener {
            wechatLogin()
        }

        findViewById<TextView>(R.id.tvQrLogin).setOnClickListener {
            showQrLoginDialog()
        }

        findViewById<TextView>(R.id.tvPasswordLogin).setOnClickListener {
            showPasswordLoginDialog()
        }
    }

    override fun onDestroy() {
        chooserDismissCheckJob?.cancel()
        // Ends any still-pending auth with the cancel text that wechatLogin ignores.
        WeChatAuthManager.failPendingAuth("已取消微信登录")
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Drop any check scheduled by an earlier resume before deciding again.
        chooserDismissCheckJob?.cancel()
        if (!loggingIn || !WeChatAuthManager.hasPendingAuth()) {
            return
        }

        val pausedDuration = if (authPausedAt > 0L) {
            System.currentTimeMillis() - authPausedAt
        } else {
            0L
        }
        // Reset right away so a later resume can't reuse an old stop time.
        authPausedAt = 0L
        // Only a return after a short stop (1 to 1000 ms, e.g. stopped at 10_000 and resumed at
        // 10_600) counts as the chooser closing. Zero means onStop never recorded a time, and
        // longer absences are left to the auth flow.
        if (pausedDuration !in 1L..1_000L) {
            return
        }

        // 短暂离开后回到前台而授权仍未结束时，视为微信选择器已被关闭：
        // 短延迟复检，若仍在等待则取消本次授权。
        chooserDismissCheckJob = lifecycleScope.launch {
            // Waits 250 ms so a result arriving just after the resume can still settle the auth
            // before it is cancelled.
            delay(250)
            if (loggingIn && WeChatAuthManager.hasPendingAuth()) {
                WeChatAuthManager.failPendingAuth("已取消微信登录")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Only stops during a WeChat login are timed. onResume ignores authPausedAt otherwise.
        if (loggingIn) {
            authPausedAt = System.currentTimeMillis()
        }
    }

    /**
     * 发起微信原生登录。
     */
    private fun wechatLogin() {
        // Guards against a second tap starting a parallel auth.
        if (loggingIn) return
        if (!WeChatAuthManager.isMobileAppReady()) {
            showError(getString(R.string.wechat_login_not_configured))
            return
        }
        if (!WeChatAuthManager.isWeixinInstalled()) {
            showError(getString(R.string.wechat_not_installed))
            return
        }

        showError(null)
        loggingIn = true
        updateLoginButton()

        lifecycleScope.launch {
            try {
                val authCode = WeChatAuthManager.requestWeixinAppLogin()
                authCode.onSuccess { code ->
                    AuthRepository.weixinAppLogin(code).onSuccess { profile ->
                        handleLoginResponse(profile)
                    }.onFailure {
                        reportLoginFailure(it)
                        showError(it.message)
                    }
                }.onFailure {
                    // This text must match the one passed to failPendingAuth in this class.
                    // Otherwise a user cancel is shown and reported as a failure.
                    if (it.message != "已取消微信登录") {
                        reportLoginFailure(it)
                        showError(it.message)
                    }
                }
            } finally {
                // The finally block runs on success, failure and coroutine cancellation, so the
                // button is always re-enabled.
                clearLoggingIn()
                updateLoginButton()
            }
        }
    }

    private fun handleLoginResponse(dto: LoginResponseDto) {
        // smartUserProfile takes precedence. A missing user stores id 0.
        val profile = dto.smartUserProfile ?: dto.profile
        val userId = dto.user?.id ?: 0
        PropertyStorage.putString("token", dto.token)
        // putLong and putInt take the value first and the key second, unlike putString.
        PropertyStorage.putLong(dto.expiresAt, "token_expired")
        PropertyStorage.putInt(userId, "user_id")

        // 持久化头像和昵称
        val nick = profile?.nickName
            ?.takeIf { it.isNotBlank() }
            ?: dto.user?.nickName
                ?.takeIf { it.isNotBlank() }
            ?: dto.user?.username
                ?: ""
        // Fallback order: profile nick, then user nick (each only if not blank), then username
        // even if blank, then "".
        PropertyStorage.putString("nickname", nick)
        PropertyStorage.putString("avatar_url", profile?.avatarUrl ?: "")

        // Counts as logged in only when the token is non-empty.
        UserServiceImpl.notifyLoginState(dto.token.isNotEmpty())
        AnalyticsTracker.trackEvent("login_success", mapOf())
        ApmTracker.trackAction("login_success", "")
        ToastUtils.showToast(this, getString(R.string.login_success))
        ServiceManager.getService(IUserService::class.java)?.showLogin(this)
    }

    private fun clearLoggingIn() {
        loggingIn = false
    }

    // ── 密码登录弹窗 ──

    private fun showPasswordLoginDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_password_login, null)
        val etAccount = view.findViewById<EditText>(R.id.etAccount)
        val etPassword = view.findViewById<EditText>(R.id.etPassword)
        val tvError = view.findViewById<TextView>(R.id.tvError)
        val btnLogin = view.findViewById<MaterialButton>(R.id.btnLogin)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        btnLogin.setOnClickListener {
            val account = etAccount.text.toString()
            val password = etPassword.text.toString()
            tvError.visibility = View.GONE
            // Disabled during the request so repeated taps can't send duplicate logins. It is
            // re-enabled only on failure.
            btnLogin.isEnabled = false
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

        dialog.show()
    }

    /**
     * 扫码登录：拉取微信签名 → 启动 SDK → 弹出二维码 → 用授权码登录。
     */
    private fun showQrLoginDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_qr_login, null)
        val loading = view.findViewById<ProgressBar>(R.id.loading)
        val ivQrcode = view.findViewById<ImageView>(R.id.ivQrcode)
        val tvStatus = view.findViewById<TextView>(R.id.tvStatus)
        val scannedCheck = view.findViewById<TextView>(R.id.scannedCheck)
        val btnRetry = view.findViewById<MaterialButton>(R.id.btnRetry)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        fun showQrFailure(message: String) {
            loading.visibility = View.GONE
            ivQrcode.visibility = View.GONE
            scannedCheck.visibility = View.GONE
            tvStatus.text = message
            btnRetry.visibility = View.VISIBLE
        }

        val listener = object : OAuthListener {
            override fun onAuthGotQrcode(qrcodeImgPath: String?, imgBuf: ByteArray?) {
                // SDK callbacks are moved to the UI thread. The isShowing checks drop callbacks
                // that arrive after the dialog is closed.
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    val bitmap = imgBuf?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    // A missing or undecodable image buffer is treated as a start failure.
                    if (bitmap == null) {
                        showQrFailure(getString(R.string.qr_login_start_failed))
                        return@runOnUiThread
                    }
                    loading.visibility = View.GONE
                    ivQrcode.setImageBitmap(bitmap)
                    ivQrcode.visibility = View.VISIBLE
                    scannedCheck.visibility = View.GONE
                    btnRetry.visibility = View.GONE
                    tvStatus.text = getString(R.string.qr_login_scan_hint)
                }
            }

            override fun onQrcodeScanned() {
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    scannedCheck.visibility = View.VISIBLE
                    tvStatus.text = getString(R.string.qr_login_scanned)
                }
            }

            override fun onAuthFinish(errCode: OAuthErrCode?, authCode: String?) {
                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    // Only an OK code with a non-empty auth code proceeds. Every other outcome
                    // shows the generic failure.
                    if (errCode == OAuthErrCode.WechatAuth_Err_OK && !authCode.isNullOrEmpty()) {
                        lifecycleScope.launch {
                            AuthRepository.weixinAppLogin(authCode).onSuccess { dto ->
                                dialog.dismiss()
                                handleLoginResponse(dto)
                            }.onFailure {
                                reportLoginFailure(it)
                                showQrFailure(it.message ?: getString(R.string.qr_login_failed))
                            }
                        }
                    } else {
                        showQrFailure(getString(R.string.qr_login_failed))
                    }
                }
            }
        }

        fun start() {
            btnRetry.visibility = View.GONE
            ivQrcode.visibility = View.GONE
            scannedCheck.visibility = View.GONE
            loading.visibility = View.VISIBLE
            tvStatus.text = getString(R.string.qr_login_loading)
            lifecycleScope.launch {
                AuthRepository.fetchQrLoginSign().onSuccess { sign ->
                    val started = WeChatAuthManager.startQrAuth(
                        sign.appId,
                        sign.nonceStr,
                        sign.timestamp,
                        sign.signature,
                        listener,
                    )
                    if (!started) {
                        showQrFailure(getString(R.string.qr_login_start_failed))
                    }
                }.onFailure {
                    showQrFailure(it.message ?: getString(R.string.qr_login_start_failed))
                }
            }
        }

        // Retry repeats the whole sequence, including fetching a fresh signature.
        btnRetry.setOnClickListener { start() }
        dialog.show()
        // Started after show(), because the listener discards callbacks while the dialog isn't
        // showing.
        start()
    }

    private fun reportLoginFailure(error: Throwable) {
        // A null message becomes "", and the reason is capped at 64 characters.
        val reason = error.message.orEmpty().take(64)
        AnalyticsTracker.trackEvent("login_fail", mapOf("reason" to reason))
        ApmTracker.trackAction("login_fail", reason)
    }

    private fun updateLoginButton() {
        // Branch order matters: configuration and installation problems take priority over the
        // in-progress state.
        when {
            !WeChatAuthManager.isMobileAppReady() -> {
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
        // A null or blank message hides the error view.
        if (message.isNullOrBlank()) {
            tvError.visibility = View.GONE
        } else {
            tvError.text = message
            tvError.visibility = View.VISIBLE
        }
    }
}
