package com.velnonex.smartdict.apm

import com.umeng.umcrash.UMCrash
import com.umeng.umcrash.UMCrashCallback
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.apm.ApmTracker
import java.util.concurrent.ConcurrentHashMap

/**
 * ApmTracker backend on Umeng APM (UMCrash): custom keys ride along with every crash report through
 * the crash callback; events and errors go out as custom logs.
 */
object UmengApm : ApmTracker.Backend {

    private val customKeys = ConcurrentHashMap<String, String>()

    /** Registers the crash callback; AppBootstrap calls it once, after consent. */
    fun install() {
        UMCrash.registerUMCrashCallback(UMCrashCallback {
            customKeys.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}=${it.value}" }
        })
        ApmTracker.setBackend(this)
    }

    /** Puts the current login state (is_login, user_id) on the crash reports. */
    fun reportUserStatus() {
        val user = ServiceManager.getService(IUserService::class.java)
        val loggedIn = user?.isLoggedIn == true
        ApmTracker.setLoginState(if (loggedIn) user!!.userId else 0, loggedIn)
    }

    override fun sendEvent(event: String) {
        UMCrash.generateCustomLog(event, "event")
    }

    override fun putString(key: String, value: String) {
        customKeys[key] = value
    }

    override fun removeKey(key: String) {
        customKeys.remove(key)
    }

    override fun sendError(type: String, message: String) {
        UMCrash.generateCustomLog(message, type)
    }
}
