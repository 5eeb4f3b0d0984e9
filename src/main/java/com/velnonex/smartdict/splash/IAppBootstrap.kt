/*
 * Contract for deferred app setup: report whether it is done, and perform it.
 */
package com.velnonex.smartdict.splash

import android.app.Application

/**
 * 延迟初始化契约。具体实现由 app 注入。
 */
interface IAppBootstrap {
    fun isInitialized(): Boolean
    fun initialize(application: Application)
}
