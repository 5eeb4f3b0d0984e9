package com.velnonex.smartdict.network.model

/** 生成单词进阶内容请求体。 */
data class GenerateAdvancedReq(
    val wordId: Int
)
