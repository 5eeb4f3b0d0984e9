/*
 * Triggers region refreshes when the default network's transport changes or when callers ask,
 * throttled to one start per five seconds unless forced. install registers a connectivity callback
 * whose events are reduced to a transport signature, and only a new signature reaches
 * requestRefresh. Refreshes run on a process-wide IO scope with a supervisor job, so one failed
 * refresh does not cancel later ones. A changed ISP is persisted to PropertyStorage afterwards.
 */
package com.velnonex.smartdict.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object RegionRefreshCoordinator {

    private const val MIN_INTERVAL_MS = 5_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var installed = false

    @Volatile
    private var lastRefreshAtMs = 0L

    @Volatile
    private var lastNetworkSignature: String? = null

    @JvmStatic
    fun install(application: SmartDictApplication) {
        // Prevents a second callback registration. The flag is set before the service lookup, so a
        // missing ConnectivityManager still blocks later attempts.
        if (installed) return
        installed = true

        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                refreshOnNetworkChange(application)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                refreshOnNetworkChange(application)
            }

            override fun onLost(network: Network) {
                refreshOnNetworkChange(application)
            }
        }

        // If registering for the default network throws, it falls back to a callback for any
        // network with internet capability.
        runCatching {
            cm.registerDefaultNetworkCallback(callback)
        }.onFailure {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, callback)
        }
    }

    @JvmStatic
    fun requestRefresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // For example, a call 3,000 ms after the last start is dropped. The timestamp is set
        // before launching, so it still counts even if that refresh later fails.
        if (!force && now - lastRefreshAtMs < MIN_INTERVAL_MS) return
        lastRefreshAtMs = now

        scope.launch {
            val result = RegionApiClient.refresh()
            if (result.success && result.ispChanged) {
                runCatching {
                    PropertyStorage.putString("isp", ClientContext.isp)
                }
            }
        }
    }

    private fun refreshOnNetworkChange(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Transports are joined in a fixed order, so wifi plus VPN gives "wifi|vpn". No active
        // network gives "none", and missing capabilities give "unknown".
        val signature = cm?.let {
            val active = it.activeNetwork ?: return@let "none"
            val caps = it.getNetworkCapabilities(active) ?: return@let "unknown"

            buildList {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("eth")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                if (isEmpty()) add("other")
            }.joinToString("|")
        }

        if (signature == null) return
        if (signature == lastNetworkSignature) return

        // Only refresh on real transport change (wifi <-> cellular, etc).
        lastNetworkSignature = signature
        requestRefresh(force = false)
    }
}
