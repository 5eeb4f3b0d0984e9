/*
 * Describes one purchasable plan, whose price is display text and whose badge defaults to empty.
 */
package com.velnonex.smartdict.profile

data class VipPlan(
    val id: String,        // e.g. "vip_month" / "svip_forever"
    val title: String,
    val price: String,
    val desc: String,
    val badge: String = ""
)
