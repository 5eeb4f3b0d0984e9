package com.velnonex.smartdict.network

import com.velnonex.smartdict.network.model.CurrentPlatformBookDto

/**
 * Sample data for the UI preview (UiPreviewConfig.shouldUseMock): the active book that the Books tab
 * and Home show when neither the network nor the cache has data.
 */
object PreviewFixtures {

    fun activeBookView(): BookUiMapper.ActiveBookView = BookUiMapper.toActiveBookView(
        CurrentPlatformBookDto(
            bookCode = "cet4_core",
            name = "大学英语四级词汇",
            total = 3500,
            masteredCount = 420,
            coverMain = "CET",
            coverSub = "4级",
            coverTheme = "cover-blue",
        )
    )

    fun activeBook(): BookUiMapper.ActiveBookView = activeBookView()
}
