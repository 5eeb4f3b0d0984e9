package com.velnonex.smartdict.baselib

/**
 * UI 预览开关：为 true 时，网络与缓存都无数据的页面改用内置示例数据。正式运行保持关闭，
 * 失败的请求如实显示为失败。
 */
object UiPreviewConfig {
    fun shouldUseMock(): Boolean = false
}
