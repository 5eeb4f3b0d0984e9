/*
 * Forwards analytics calls to a pluggable Backend and adds platform, app version, channel and user
 * id to each event and page start. Until setBackend is called, the forwarding calls do nothing
 * beyond debug logging. An exception thrown by the backend is caught and logged as a warning
 * instead of reaching the caller. initializeTracker runs beforeInitialize and then initialize, and
 * it stops re-running once a run succeeds. setUserId caches the id that buildParams later attaches
 * to outgoing params.
 */
package com.velnonex.smartdict.baselib.analytics

import android.util.Log
import com.velnonex.smartdict.baselib.util.ClientContext

object AnalyticsTracker {
    private const val TAG = "AnalyticsTracker"

    /**
     * Calls go through a safe call, so they are skipped while this is null.
     */
    @Volatile
    private var backend: Backend? = null

    @Volatile
    private var initialized: Boolean = false

    /**
     * Only positive values are attached as uid, and 0 means no user.
     */
    @Volatile
    private var cachedUserId: Int = 0

    interface Backend {
        fun preInit()
        fun initialize()

        // Called right before initialize()
        fun beforeInitialize()
        fun trackEvent(params: LinkedHashMap<String, String>, name: String)
        fun onPageStart(params: LinkedHashMap<String, String>, name: String)
        fun onPageEnd(name: String)
        fun setUserId(uid: Int)
        fun onKillProcess()
    }

    fun setBackend(newBackend: Backend) {
        backend = newBackend
    }

    fun preInit() {
        runCatching { backend?.preInit() }
            .onFailure { Log.w(TAG, "preInit failed", it) }
    }

    fun initializeTracker() {
        // initialized is set only after both backend calls return without throwing. If initialize
        // throws, the flag stays false and a later call tries again.
        if (initialized) return
        runCatching {
            backend?.beforeInitialize()
            backend?.initialize()
            initialized = true
        }.onFailure {
            Log.w(TAG, "initialize failed", it)
        }
    }

    fun trackEvent(name: String, params: Map<String, String> = emptyMap()) {
        if (name.isBlank()) return
        val enrichedParams = buildParams(params)
        logDebug("event", name, enrichedParams)
        runCatching {
            backend?.trackEvent(enrichedParams, name)
        }.onFailure {
            Log.w(TAG, "trackEvent failed: $name", it)
        }
    }

    fun onPageStart(pageName: String, params: Map<String, String> = emptyMap()) {
        if (pageName.isBlank()) return
        val enrichedParams = buildParams(params)
        logDebug("page_start", pageName, enrichedParams)
        runCatching {
            backend?.onPageStart(enrichedParams, pageName)
        }.onFailure {
            Log.w(TAG, "onPageStart failed: $pageName", it)
        }
    }

    fun onPageEnd(pageName: String) {
        if (pageName.isBlank()) return
        logDebug("page_end", pageName, emptyMap())
        runCatching {
            backend?.onPageEnd(pageName)
        }.onFailure {
            Log.w(TAG, "onPageEnd failed: $pageName", it)
        }
    }

    fun setUserId(uid: Int) {
        // A non-positive id is cached as 0, which removes uid from later params. The backend still
        // receives the raw value, so -1 reaches Backend.setUserId as -1.
        cachedUserId = if (uid > 0) uid else 0
        runCatching {
            backend?.setUserId(uid)
        }.onFailure {
            Log.w(TAG, "setUserId failed", it)
        }
    }

    @JvmStatic
    fun onKillProcess() {
        runCatching {
            backend?.onKillProcess()
        }.onFailure {
            Log.w(TAG, "onKillProcess failed", it)
        }
    }

    private fun logDebug(prefix: String, name: String, params: Map<String, String>) {
        if (params.isEmpty()) {
            Log.d(TAG, "$prefix: $name")
        } else {
            Log.d(TAG, "$prefix: $name $params")
        }
    }

    /**
     * Copies the caller's map in its own order and then appends the shared keys. For example,
     * {source=home} becomes {source=home, platform=android, version=…, channel=…, uid=…}. A caller
     * key that matches a shared key keeps its position but takes the shared value.
     */
    private fun buildParams(params: Map<String, String>): LinkedHashMap<String, String> {
        return LinkedHashMap(params).apply {
            put(AnalyticsEvents.PARAM_PLATFORM, "android")
            if (!ClientContext.getAppVersion().isBlank()) {
                put(AnalyticsEvents.PARAM_VERSION, ClientContext.getAppVersion())
            }
            if (!ClientContext.channel.isBlank()) {
                put(AnalyticsEvents.PARAM_CHANNEL, ClientContext.channel)
            }
            if (cachedUserId > 0) {
                put(AnalyticsEvents.PARAM_UID, cachedUserId.toString())
            }
        }
    }
}
