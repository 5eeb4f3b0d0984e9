package com.velnonex.smartdict.profile

// ── 会员状态 ──
internal data class VipStatus(val vipLevel: Int, val vipActive: Boolean, val skipVipCheck: Boolean)
