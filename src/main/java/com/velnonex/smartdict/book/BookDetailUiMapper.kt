package com.velnonex.smartdict.book

import com.velnonex.smartdict.baselib.util.NumberFormatUtils
import com.velnonex.smartdict.network.BookUiMapper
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

    /**
     * Any status other than learning, stopped or completed counts as not started. A book the user
     * has started, or one whose words were learned through other books, shows the study stats;
     * only a started book offers the stop/reset menu. Audience chips are the compact list when
     * the server sends one (the rest summed into audienceMore), else the full list.
     */
    fun mapDetail(dto: PlatformBookDetailDto): DetailView {
        val status = when (dto.status) {
            "learning", "stopped", "completed" -> dto.status
            else -> "not-started"
        }
        val started = status != "not-started"
        val compact = dto.audienceCompact.isNotEmpty()
        return DetailView(
            raw = dto,
            status = status,
            statusLabel = when (status) {
                "learning" -> "学习中"
                "stopped" -> "已结束"
                "completed" -> "已完成"
                else -> "未开始"
            },
            overlapHint = if (dto.dataFromOtherBooks) BookUiMapper.overlapNote(dto.learned, status) else "",
            showProgressBar = dto.total > 0,
            showStudyStats = started || dto.dataFromOtherBooks,
            showActionMenu = started,
            percentLabel = BookUiMapper.formatPercent(dto.percent / 100.0),
            learnerCountLabel = "${NumberFormatUtils.formatNumber(dto.learnerCount)} 人",
            audienceTags = (if (compact) dto.audienceCompact else dto.audience).map { AudienceTag(it.text, it.tone) },
            audienceMore = if (compact) dto.audienceMore else 0,
        )
    }
}
