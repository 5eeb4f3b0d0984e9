/*
 * Implements IVipService in two ways. It resolves the user's membership status from platform info
 * or from the profile API, and it opens the purchase sheet unless purchases are blocked.
 * fetchVipStatus returns null when no profile can be obtained, so callers must handle a missing
 * status.
 */
package com.velnonex.smartdict.profile

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import kotlinx.coroutines.launch

object VipServiceImpl : IVipService {
    /**
     * The API is created on first use, so the network module is not touched until a status is
     * fetched.
     */
    private val profileApi by lazy {
        NetworkModule.create(SmartUserProfileApi::class.java)
    }

    private val appId: Int = "30001".toIntOrNull() ?: 30001
    override suspend fun fetchVipStatus(): VipStatus? {
        val platformInfo = ProfileExtrasRepository.loadPlatformInfo(0)
        if (platformInfo != null) {
            // When platform info asks to skip the check, the result is level 4 and active, and no
            // network call is made.
            if (platformInfo.skipVipCheck) {
                return VipStatus(4,true, true)
            }
        }
        // A thrown error and an unsuccessful response both end as null, and the function then
        // returns null instead of a status.
        val profile = suspendRunCatching {
            val response = profileApi.getCurrentProfile(appId)
            if (response.isSuccess) response.data else null
        }.getOrNull() ?: return null
        // Only the active flag comes from the mapper, while the level is copied from the profile
        // unchanged.
        val vipView = VipUiMapper.toVipView(profile)
        return VipStatus(
            profile.vipLevel,
            vipActive = vipView.vipActive,
            skipVipCheck = false
        )
    }


    override fun showVipPurchase(activity: FragmentActivity, level: Int, titleOverride: String?) {
        // When purchases are blocked, the user sees a toast and no sheet is created.
        if (ClientContext.isBlockVipPurchase()){
            ToastUtils.showToast(activity, "App会员暂不支持购买")
            return
        }
        // The tag "vip" identifies the sheet in the fragment manager.
        VipBottomSheet.newInstance(level, titleOverride).show(activity.supportFragmentManager, "vip")
    }

    private fun launchWeChatPurchase(activity: FragmentActivity, id: String) {
        activity.lifecycleScope.launch {
            VipPurchaseHelper.purchasePlan(activity, id)
        }
    }
}
