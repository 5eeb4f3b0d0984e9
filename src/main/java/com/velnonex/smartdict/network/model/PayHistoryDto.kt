package com.velnonex.smartdict.network.model

/** 支付记录列表项，即 [PayHistoryItemDto]。 */
typealias PayHistoryDto = PayHistoryItemDto
