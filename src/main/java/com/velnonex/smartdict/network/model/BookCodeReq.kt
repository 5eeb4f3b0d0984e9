package com.velnonex.smartdict.network.model

// ===== 通用请求 =====

data class BookCodeReq(val bookCode: String)
