/*
 * Registers with Umeng push and sends incoming notification messages to the article or buddy
 * notifier before the SDK's default handling. It also sends the device token to the profile API.
 * The register callback stores the token in a volatile field. upload is called from that callback
 * and from the user-service login listener, and it returns early until there is both a token and a
 * logged-in user. So whichever of the two arrives second does the upload.
 */
package com.velnonex.smartdict.push

import android.app.Application
import android.content.Context
import android.util.Log
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.model.RegisterUmengTokenReq
import com.velnonex.smartdict.profile.DebugExtrasRegistry
import com.velnonex.smartdict.profile.IDebugExtrasProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Umeng push after consent: buddy and featured-article messages get the app's own notifications,
 * and the device token goes to the server for the logged-in user (again on each login) and is kept
 * as the diagnostics extras, which logout reports as the device token.
 */
object UmengPush {
    private const val TAG = "UmengPush"
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later ones. The IO
     * dispatcher keeps the network call off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var deviceToken: String? = null

    fun register(application: Application) {
        val agent = PushAgent.getInstance(application)
        agent.setMessageHandler(object : UmengMessageHandler() {
            override fun dealWithNotificationMessage(context: Context, msg: UMessage) {
                // The article check runs first, as in PushClickRouter.
                when {
                    ArticlePushNotifier.isArticleFeaturedPush(msg) -> ArticlePushNotifier.show(context, msg)
                    BuddyPushNotifier.isBuddyPush(msg) -> BuddyPushNotifier.show(context, msg)
                    else -> super.dealWithNotificationMessage(context, msg)
                }
            }
        })
        // The listener is added before agent.register, so a login after the token has arrived
        // still uploads it. A logout (loggedIn false) does nothing here.
        ServiceManager.getService(IUserService::class.java)?.addListener { loggedIn -> if (loggedIn) upload() }
        agent.register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                this@UmengPush.deviceToken = deviceToken
                // Each successful registration replaces the diagnostics provider, which then
                // exposes the raw token as its extras.
                DebugExtrasRegistry.provider = object : IDebugExtrasProvider {
                    override val debugExtras = deviceToken
                }
                upload()
            }

            override fun onFailure(errCode: String, errDesc: String) {
                Log.w(TAG, "push register failed: $errCode $errDesc")
            }
        })
    }

    private fun upload() {
        val token = deviceToken ?: return
        if (ServiceManager.getService(IUserService::class.java)?.isLoggedIn != true) return
        scope.launch {
            // runCatching also covers a non-numeric APP_ID and any network failure, so nothing
            // escapes the coroutine. A response with a non-zero code is only logged and never
            // retried.
            runCatching {
                NetworkModule.create(SmartUserProfileApi::class.java)
                    .registerUmengToken(ClientContext.APP_ID.toInt(), RegisterUmengTokenReq(token))
            }.onSuccess { if (it.code != 0) Log.w(TAG, "registerUmengToken: ${it.code} ${it.msg}") }
                .onFailure { Log.w(TAG, "registerUmengToken failed", it) }
        }
    }
}
