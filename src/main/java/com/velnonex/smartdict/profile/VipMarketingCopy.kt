/*
 * Holds membership copy shared by the purchase sheet subtitle, the plan descriptions in VipPlans
 * and a pronunciation-evaluation prompt.
 */
package com.velnonex.smartdict.profile

/** 会员相关共用文案，与购买弹窗保持一致。 */
object VipMarketingCopy {
    /** 与开通会员弹窗副标题一致 */
    const val MODAL_SUBTITLE = "VIP解锁所有单词高阶知识和发音评测；SVIP 另享更多学习资料"

    const val VIP_PLAN_DESC: String = "VIP解锁所有单词高阶知识和发音评测"
    const val SVIP_PLAN_DESC: String = "解锁高阶知识+发音评测+更多学习资料与知识"

    /** 发音评测开通会员弹窗标题 */
    const val PRON_EVAL_MODAL_TITLE = "开通会员-解锁发音评测"
}
