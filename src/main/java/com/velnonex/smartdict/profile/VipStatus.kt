package com.velnonex.smartdict.profile

// ── 会员状态 ──
data class VipStatus(val vipLevel: Int, val vipActive: Boolean, val skipVipCheck: Boolean)
