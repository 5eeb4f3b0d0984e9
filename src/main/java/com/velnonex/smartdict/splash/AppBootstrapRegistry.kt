/*
 * Holds one registered initializer in a volatile field and forwards calls to it. isReady is false
 * while none is registered, and initialize throws IllegalStateException if register was never
 * called.
 */
package com.velnonex.smartdict.splash

import android.app.Application
import com.velnonex.smartdict.AppBootstrap

/**
 * app 注入 [IAppBootstrap]；splash 持有注册表，同意隐私协议后初始化。
 */
object AppBootstrapRegistry {
    @Volatile
    private var bootstrap: IAppBootstrap? = null

    fun register(bootstrap: AppBootstrap) {
        this.bootstrap = bootstrap
    }

    fun isReady(): Boolean = bootstrap?.isInitialized() == true

    fun initialize(application: Application) {
        bootstrap?.initialize(application)
            ?: error("IAppBootstrap 未注册")
    }
}
