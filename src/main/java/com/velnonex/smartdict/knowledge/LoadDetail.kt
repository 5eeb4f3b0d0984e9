/*
 * Fetches an article's detail and reports success or failure to analytics. It then copies read
 * status, duration and rating into the activity and picks video, audio or text from the content
 * URL. Finally it binds media, then the article, then starts the read timer.
 */
package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import java.util.Locale

internal suspend fun KnowledgeDetailActivity.loadDetailRemote() {
    val id = articleId
    val dto = ArticleRepository.fetchDetail(id)
    if (dto == null) {
        AnalyticsTracker.trackEvent("knowledge_detail_load_fail", mapOf("article_id" to id.toString(), "reason" to "fetch_null"))
        showError(getString(2131820808))
        return
    }
    AnalyticsTracker.trackEvent("knowledge_detail_load_success", mapOf("article_id" to id.toString()))
    showContent()
    article = dto
    readStatus = dto.readStatus
    autoMarked = readStatus
    reportedSec = dto.readDurationSec
    // A null rating becomes 0, 4.7 truncates to 4, and values outside 0..5 are clamped.
    rating = (dto.rating ?: 0.0).toInt().coerceIn(0, 5)
    // Media type
    val url = dto.contentUrl?.lowercase(Locale.ROOT)
    // The query is cut before the extension check, so "a.mp4?x=1" is video; an unrecognised
    // non-blank URL with positive duration still counts as audio.
    mediaType = when {
        url != null && (url.substringBefore('?').endsWith(".mp4")
                || url.substringBefore('?').endsWith(".mov")
                || url.substringBefore('?').endsWith(".m3u8")
                || url.substringBefore('?').endsWith(".webm")) -> "video"
        url != null && KnowledgeDetailActivity.isAudioUrl(url) -> "audio"
        url != null && url.isNotBlank() && dto.duration > 0 -> "audio"
        else -> "text"
    }
    showAudioInList = mediaType != "video" && KnowledgeDetailActivity.isAudioUrl(dto.contentUrl)
    bindMedia(dto)
    bindArticle(dto)
    startReadTimer()
}
