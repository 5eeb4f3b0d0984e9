/*
 * Keeps the locally configured membership plans. It maps a numeric vip level both to the plan the
 * user already holds and to the plans offered to that user. VipBottomSheet uses both maps: the
 * level picks the visible rows, and the current id marks one of them.
 */
package com.velnonex.smartdict.profile

object VipPlans {

    /**
     * 本地配置的会员方案列表
     */
    private val all: List<VipPlan> = listOf(
        VipPlan(
            id = "vip_month",
            title = "VIP 月卡",
            price = "¥2.99",
            desc = VipMarketingCopy.VIP_PLAN_DESC
        ),
        VipPlan(
            id = "svip_month",
            title = "SVIP 月卡",
            price = "¥4.99",
            desc = VipMarketingCopy.SVIP_PLAN_DESC,
            badge = "推荐"
        ),
        VipPlan(
            id = "vip_forever",
            title = "永久 VIP",
            price = "¥19.99",
            desc = VipMarketingCopy.VIP_PLAN_DESC
        ),
        VipPlan(
            id = "svip_forever",
            title = "永久 SVIP",
            price = "¥39.99",
            desc = VipMarketingCopy.SVIP_PLAN_DESC,
            badge = "超值"
        )
    )

    /** 1=VIP_MONTH,2=SVIP_MONTH,3=VIP_FOREVER,4=SVIP_FOREVER */
    private val currentPlanByLevel: Map<Int, String> = mapOf(
        1 to "vip_month",
        2 to "svip_month",
        3 to "vip_forever",
        4 to "svip_forever"
    )

    /**
     * Levels 1 to 4 map to ids present in all. Any other level, such as 0, yields an empty string
     * that no configured id equals, so no row is marked current.
     */
    fun currentPlanIdForLevel(level: Int): String = currentPlanByLevel[level] ?: ""


    /**
     * 根据 vipLevel 控制展示的 plan：
     * - 1(VIP_MONTH)/2(SVIP_MONTH) 及其他：显示全部方案
     * - 3(VIP_FOREVER)：只显示永久选项（起码弹窗内），当前为 VIP：vip_forever -> “当前方案”
     * - 4(SVIP_FOREVER)：只显示 svip_forever，当前为 SVIP：禁用“当前方案”
     */

    fun plansForLevel(level: Int): List<VipPlan> {
        // Filtering keeps the list order. Level 3 gives permanent VIP and then permanent SVIP,
        // level 4 gives only permanent SVIP, and every other level gets all four plans.
        return when (level) {
            3 -> all.filter { it.id == "vip_forever" || it.id == "svip_forever" }
            4 -> all.filter { it.id == "svip_forever" }
            else -> all // 1/2 都显示全部
        }
    }
}
