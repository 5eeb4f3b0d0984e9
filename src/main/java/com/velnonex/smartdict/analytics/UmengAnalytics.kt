/*
 * Connects AnalyticsTracker to Umeng. install stores the application context and registers an
 * anonymous Backend that calls the UMConfigure, UMCrash and MobclickAgent APIs. Every backend
 * method returns early when the app key is blank, so a build without a key registers a backend
 * that reports nothing.
 */
package com.velnonex.smartdict.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash
import com.velnonex.smartdict.BuildConfig
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker

object UmengAnalytics {

    /**
     * Assigned in install before the backend is registered, so it is set whenever a backend method
     * can be called.
     */
    private lateinit var appContext: Context

    /**
     * Whitespace around the build-config key is trimmed before use.
     */
    private fun appKey(): String = BuildConfig.UMAPP_KEY.trim()

    fun install(application: SmartDictApplication) {
        appContext = application.applicationContext
        AnalyticsTracker.setBackend(object : AnalyticsTracker.Backend {
            override fun preInit() {
                val key = appKey()
                if (key.isBlank()) return
                UMConfigure.preInit(
                    appContext,
                    key,
                    BuildConfig.UMENG_CHANNEL.trim().ifBlank { "website" }
                )
            }

            override fun initialize() {
                val key = appKey()
                if (key.isBlank()) return
                UMConfigure.setLogEnabled(false)
                if (appKey().isNotBlank()) {
                    // A failure in the crash-reporting config is logged and does not stop
                    // UMConfigure.init below from running.
                    runCatching {
                        val config = Bundle().apply { putBoolean("enableMemLog", false) }
                        UMCrash.initConfig(config)
                    }.onFailure { e -> Log.w("UmengApm", "UMCrash.initConfig failed", e) }
                }
                UMConfigure.init(
                    appContext,
                    key,
                    BuildConfig.UMENG_CHANNEL.trim().ifBlank { "website" },
                    UMConfigure.DEVICE_TYPE_PHONE,
                    BuildConfig.UMENG_MESSAGE_SECRET.trim()
                )
                // With manual page mode, only the explicit onPageStart and onPageEnd calls below
                // record pages.
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
            }

            override fun beforeInitialize() {
                val key = BuildConfig.UMAPP_KEY
                if (key.isBlank()) return
                // Reports the privacy policy as granted (true).
                UMConfigure.submitPolicyGrantResult(appContext, true)
            }

            override fun onPageStart(properties: LinkedHashMap<String, String>, page: String) {
                if (BuildConfig.UMAPP_KEY.isBlank()) return
                MobclickAgent.onPageStart(page)
            }

            override fun onPageEnd(page: String) {
                if (BuildConfig.UMAPP_KEY.isBlank()) return
                MobclickAgent.onPageEnd(page)
            }

            override fun trackEvent(properties: LinkedHashMap<String, String>, event: String) {
                if (BuildConfig.UMAPP_KEY.isBlank()) return
                // With no properties, a plain event is sent. Otherwise the map is sent as event
                // attributes.
                if (properties.isEmpty()) {
                    MobclickAgent.onEvent(appContext, event)
                } else {
                    MobclickAgent.onEventObject(appContext, event, properties as Map<String, Any>)
                }
            }

            override fun setUserId(userId: Int) {
                if (BuildConfig.UMAPP_KEY.isBlank()) return
                // A positive id signs in using its decimal string, for example 42 becomes "42".
                // Zero or a negative id signs off.
                if (userId > 0) {
                    MobclickAgent.onProfileSignIn(userId.toString())
                } else {
                    MobclickAgent.onProfileSignOff()
                }
            }

            override fun onKillProcess() {
                if (BuildConfig.UMAPP_KEY.isBlank()) return
                // Tells MobclickAgent that the process is about to be killed.
                MobclickAgent.onKillProcess(appContext)
            }
        })
    }
}
