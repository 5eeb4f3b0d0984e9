package com.velnonex.smartdict.network

/**
 * Sample data for [com.velnonex.smartdict.baselib.UiPreviewConfig] preview mode, used only when
 * neither the network nor the cache has data.
 */
object PreviewFixtures {
    fun activeBookView(): BookUiMapper.ActiveBookView = BookUiMapper.ActiveBookView(
        bookCode = "preview",
        name = "示例词书",
        subtitle = "预览数据",
        total = 100,
        learned = 25,
        percent = 25f,
        percentLabel = "25%",
        coverMain = "示例",
        hasBook = true,
    )

    fun activeBook(): BookUiMapper.ActiveBookView = activeBookView()
}
