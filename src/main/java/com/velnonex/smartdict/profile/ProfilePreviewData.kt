package com.velnonex.smartdict.profile

/** UI 预览用的固定数据。 */
object ProfilePreviewData {
    /** 预览用的未读消息数 */
    const val MOCK_UNREAD_NOTIFY = 1
}
