package com.velnonex.smartdict.book

import com.velnonex.smartdict.network.model.PlatformBookDetailDto

internal object BookDetailUiMapper {
    data class AudienceTag(val text: String, val tone: String)

    /**
     * Bundles the raw detail with display strings and visibility flags, so the view binds these
     * fields directly.
     */
    data class DetailView(
        val raw: PlatformBookDetailDto,
        val status: String,
        val statusLabel: String,
        val overlapHint: String,
        val showProgressBar: Boolean,
        val showStudyStats: Boolean,
        val showActionMenu: Boolean,
        val percentLabel: String,
        val learnerCountLabel: String,
        val audienceTags: List<AudienceTag>,
        val audienceMore: Int,
    )
}
