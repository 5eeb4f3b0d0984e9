package com.velnonex.smartdict.network

/**
 * 队列刷新策略：调用方按此决策是否触发 flush。
 */
private enum class FlushAction {
    /** 稍后调度 flush */
    SCHEDULE,

    /** 立即 flush */
    NOW
}
