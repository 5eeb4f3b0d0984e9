package com.velnonex.smartdict.network.model

/** 意见反馈提交请求体；logs / extraData 为客户端诊断 JSON 文本。 */
data class FeedbackSubmitReq(
    val content: String,
    val contact: String = "",
    val category: String = "",
    val attachments: List<String> = emptyList(),
    val logs: String = "",
    val extraData: String = ""
)
