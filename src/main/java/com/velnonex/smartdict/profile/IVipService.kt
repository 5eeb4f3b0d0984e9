package com.velnonex.smartdict.profile

import androidx.fragment.app.FragmentActivity

interface IVipService {
    /**
     * The result is untyped Any?; callers must check its type and handle null.
     */
    suspend fun fetchVipStatus(): Any?
    fun showVipPurchase(activity: FragmentActivity, type: Int, variant: String?)
}
