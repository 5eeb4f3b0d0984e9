/*
 * Runs startup after consent. App initialization comes first and throws out of run if no
 * initializer is registered. Next, a forced region refresh is launched in a long-lived IO scope
 * and is not awaited. Last, a minimum delay and a warm-up for logged-in users run in parallel.
 */
package com.velnonex.smartdict.splash

import android.app.Application
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.NotifyUnreadStore
import com.velnonex.smartdict.network.RegionRefreshCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 启动编排：隐私同意后初始化应用，并预拉首批数据。
 */
object SplashBootstrap {

    private const val MIN_DISPLAY_MS = 800L
    /**
     * SupervisorJob keeps one failed background refresh from cancelling other work launched in
     * this scope.
     */
    private val backgroundScope = kotlinx.coroutines.CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun run(application: Application) {
        coroutineScope {
            AppBootstrapRegistry.initialize(application)

            // 区域数据在独立作用域中刷新，启动页不等待其完成
            SplashBootstrap.backgroundScope.launch {
                RegionRefreshCoordinator.requestRefresh(force = true)
            }

            val minDisplay = async { delay(SplashBootstrap.MIN_DISPLAY_MS) }
            val warmUp = async { SplashBootstrap.warmUp() }
            // Awaiting both makes run last as long as the slower one. A 300 ms warm-up still waits
            // out the full 800 ms, while a 1200 ms warm-up ends at about 1200 ms.
            minDisplay.await()
            warmUp.await()
        }
    }

    /**
     * 已登录时在后台刷新未读通知数，失败时忽略。
     */
    private suspend fun warmUp() {
        val userService = ServiceManager.getService(IUserService::class.java)
        if (userService == null || !userService.isLoggedIn) return

        suspendRunCatching { NotifyUnreadStore.refresh(force = true) }
    }
}
