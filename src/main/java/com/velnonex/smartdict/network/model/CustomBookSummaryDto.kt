package com.velnonex.smartdict.network.model

/** 自建词本摘要（myWordBooks 的 customBooks 元素）；客户端不读取其字段。 */
class CustomBookSummaryDto
