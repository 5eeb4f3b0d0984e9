package com.velnonex.smartdict.profile

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.api.SystemConfigApi
import com.velnonex.smartdict.network.model.AppUpdateReleaseDto
import com.velnonex.smartdict.storage.PropertyStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Update prompt that remembers the last check timestamp in [PropertyStorage] and can be
 * throttled to once per hour.
 *
 * Silent on network failures — the dialog only appears when the backend reports an update
 * and provides a download URL.
 */
object AppUpdateChecker {

    /** Minimum interval between backend calls in [checkAndPrompt]. */
    private const val THROTTLE_MS = 3_600_000L

    private const val LAST_CHECK_KEY = "app_update_last_check_ts"
    private const val DIALOG_TAG = "app_update_dialog"
    private val api by lazy { ServiceFactory.create<SystemConfigApi>() }

    /**
     * Asks the backend for an update and shows [AppUpdateDialog] when one is available.
     * With [throttled]=true the backend is hit at most once per [THROTTLE_MS].
     */
    fun checkAndPrompt(activity: FragmentActivity, throttled: Boolean) {
        if (throttled) {
            val last = PropertyStorage.getLong(LAST_CHECK_KEY)
            if (System.currentTimeMillis() - last < THROTTLE_MS) return
            // Stamped before the request, so a failed or empty check still uses up the hour.
            PropertyStorage.putLong(System.currentTimeMillis(), LAST_CHECK_KEY)
        }
        activity.lifecycleScope.launch {
            val release = fetch() ?: return@launch
            if (activity.isSafeToShowDialog()) {
                showDialog(activity, release)
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                // Not resumed or state already saved: wait for the next resume. The observer
                // removes itself on the first resume or destroy, so it fires at most once.
                activity.lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
                    override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
                        owner.lifecycle.removeObserver(this)
                        if (activity.isSafeToShowDialog()) {
                            showDialog(activity, release)
                        }
                    }
                    override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                        owner.lifecycle.removeObserver(this)
                    }
                })
            }
        }
    }

    private fun showDialog(activity: FragmentActivity, release: AppUpdateReleaseDto) {
        val fm = activity.supportFragmentManager
        // Skips a second dialog when an earlier check or a restored fragment is already showing
        // one.
        if (fm.findFragmentByTag(DIALOG_TAG) != null) return
        AppUpdateDialog().apply {
            arguments = Bundle().apply {
                @Suppress("DEPRECATION")
                putSerializable("release", release)
            }
        }.show(fm, DIALOG_TAG)
    }

    /**
     * Showing a DialogFragment after the state is saved throws IllegalStateException.
     */
    private fun FragmentActivity.isSafeToShowDialog(): Boolean {
        return !isFinishing && !isDestroyed &&
            lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) &&
            !supportFragmentManager.isStateSaved
    }

    /** Also stores the backend's VIP purchase block flag before returning the release. */
    private suspend fun fetch(): AppUpdateReleaseDto? = withContext(Dispatchers.IO) {
        val resp = try {
            api.check()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the activity's scope still stops the coroutine instead of
            // being read as a network failure.
            throw e
        } catch (e: Throwable) {
            null
        }
        if (resp == null || !resp.isSuccess) return@withContext null
        val data = resp.data ?: return@withContext null
        val blocked = data.blockVipPurchase
        // Stored whenever the backend answers successfully with data, even when no update is
        // offered.
        ClientContext.setBlockVipPurchase(blocked)
        PropertyStorage.putBoolean("block_vip_purchase", blocked)
        val release = data.release
        // Without a download URL the dialog has nothing to offer, so it is not shown.
        if (data.hasUpdate && release != null && !release.downloadUrl.isBlank()) {
            release
        } else null
    }
}
