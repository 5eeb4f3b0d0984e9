package com.velnonex.smartdict.profile

import androidx.fragment.app.FragmentActivity

interface IVipService {
    /**
     * Null when the status could not be loaded.
     */
    suspend fun fetchVipStatus(): VipStatus?
    fun showVipPurchase(activity: FragmentActivity, type: Int, variant: String?)
}
