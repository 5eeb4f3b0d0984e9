/*
 * Splash screen that shows the app icon and waits for privacy consent. It then runs startup
 * initialization and routes to the main screen if a user is logged in, or to the login screen
 * otherwise. With consent already stored it starts at once in lifecycleScope. Otherwise the
 * consent dialog's callback starts the same path. Deep-link data and action, plus all categories
 * of the launching intent, are copied onto the next intent. The splash then finishes, so Back does
 * not return to it.
 */
package com.velnonex.smartdict.splash

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.AuthRoutes
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import kotlinx.coroutines.launch

/**
 * 启动闪屏。已同意隐私时后台初始化；未同意时展示隐私弹窗。
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        const val MAIN_ACTIVITY = "com.velnonex.smartdict.MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<ImageView>(R.id.ivAppIcon)
            .setImageDrawable(packageManager.getApplicationIcon(applicationInfo))
        // A study reminder's Start action opens this screen directly, so its notification is cancelled here.
        if (intent.hasExtra("notificationId")) NotificationManagerCompat.from(this).cancel(intent.getIntExtra("notificationId", 0))

        if (PrivacyConsentStore.hasAccepted) {
            lifecycleScope.launch {
                initializeAndNavigate()
            }
        } else {
            PrivacyConsentDialog.show(this) {
                lifecycleScope.launch {
                    initializeAndNavigate()
                }
            }
        }
    }

    suspend fun initializeAndNavigate() {
        SplashBootstrap.run(application)
        navigateToNext()
    }

    private fun navigateToNext() {
        // Initialization suspends, so the activity may have closed in the meantime. In that case
        // navigation is skipped rather than starting a screen from a dead activity.
        if (isFinishing || isDestroyed) return
        val userService = ServiceManager.getService(IUserService::class.java)
        val nextIntent = if (userService?.isLoggedIn == true) {
            AuthRoutes.mainIntent(this, null)
        } else {
            AuthRoutes.loginIntent(this, null)
        }

        intent?.let { incoming ->
            if (incoming.data != null) {
                // Action is copied only together with data, so a plain launcher intent keeps the
                // route's own action.
                nextIntent.data = incoming.data
                nextIntent.action = incoming.action
            }
            incoming.categories?.forEach { category ->
                nextIntent.addCategory(category)
            }
        }
        startActivity(nextIntent)
        finish()
        // Called right after startActivity and finish, this replaces the default window transition
        // with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
