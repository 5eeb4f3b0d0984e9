/*
 * Builds the buddy page data by loading profile, summary, sent invites and received invites in
 * parallel, then merging them with the previously cached page. A failed load does not abort the
 * page: it falls back to null or an empty list, and the card or rows fall back to defaults. For
 * each avatar, the cached signed URL is matched by id and passed to signUrl with the raw URL. The
 * cache is read only after all four loads finish, and the fresh page is written back last, under a
 * per-user key.
 */
package com.velnonex.smartdict.buddy

import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun BuddyRepository.loadPageDataBody(): BuddyRepository.PageData = coroutineScope {
    // A failed load becomes null through getOrNull, so the matching fields below fall back to
    // their defaults.
    val profileDeferred = async { suspendRunCatching { loadProfile() }.getOrNull() }
    val summaryDeferred = async { suspendRunCatching { loadSummary() }.getOrNull() }
    val sentDeferred = async {
        // Rows with status 1 are dropped before mapping, and a failed load yields an empty list.
        suspendRunCatching { loadSent() }.getOrDefault(emptyList()).filter { it.status != 1 }
    }
    val receivedDeferred = async {
        suspendRunCatching { loadReceived() }.getOrDefault(emptyList()).filter { it.status != 1 }
    }

    val profile = profileDeferred.await()
    val summary = summaryDeferred.await()
    val sentResults = sentDeferred.await()
    val receivedResults = receivedDeferred.await()

    val cached = loadCachedPage()

    val meAvatar = profile?.avatarUrl.orEmpty()
    // signUrl receives the raw avatar and the signed URL from the cached page, if there is one.
    val meSigned = signUrl(meAvatar, cached?.me?.avatarSignedUrl)
    // A missing or whitespace-only nickname, for example "  ", trims to blank and falls back to
    // "我".
    val meName = profile?.nickName?.trim().orEmpty().ifBlank { "我" }
    val meVip = profile?.vipLevel ?: 0
    val meVipExpire = profile?.vipExpireTime.orEmpty()
    // Profile values take precedence over summary values, and the count is 0 when both are absent.
    val meTotalWords = profile?.totalWordsLearned ?: summary?.totalWordsLearned ?: 0
    val meStudyDays = summary?.studyDaysCount ?: 0
    val meStreak = profile?.streakDays ?: summary?.streakDays ?: 0

    val meCard = BuddyUiMapper.MeCard(
        nickName = meName,
        avatarUrl = meAvatar,
        avatarSignedUrl = meSigned,
        vipLevel = meVip,
        vipExpireTime = meVipExpire,
        totalWords = meTotalWords,
        totalDays = meStudyDays,
        streak = meStreak
    )

    val sentRows = sentResults.map { dto ->
        val cachedSigned = cached?.sent?.firstOrNull { it.id == dto.id }?.peerAvatarSignedUrl
        // The cached signed URL is looked up by invite id, so entries still match when the list
        // order changes.
        val signed = signUrl(dto.toAvatarUrl.orEmpty(), cachedSigned)
        // Status code: 1 accepted, 2 or 3 declined, anything else pending
        val status = when (dto.status) {
            1 -> BuddyUiMapper.InviteStatus.ACCEPTED
            2, 3 -> BuddyUiMapper.InviteStatus.DECLINED
            else -> BuddyUiMapper.InviteStatus.PENDING
        }
        val peerName = dto.toName.ifBlank { "用户" }
        // A blank relative time gives "刚刚发出邀请"; otherwise "发出邀请" is appended to the relative text.
        val timeText = BuddyRelativeTime.formatRelative(dto.createdAt).let { relative ->
            if (relative.isBlank()) "刚刚发出邀请" else relative + "发出邀请"
        }
        // Only pending sent invites show a cancel button.
        BuddyUiMapper.InviteSentRow(
            id = dto.id,
            peerName = peerName,
            peerAvatarUrl = dto.toAvatarUrl,
            peerAvatarSignedUrl = signed,
            peerVipLevel = dto.peerVipLevel,
            peerVipExpireTime = dto.peerVipExpireTime,
            sentAtText = timeText,
            status = status,
            isShowCancel = status == BuddyUiMapper.InviteStatus.PENDING
        )
    }

    val receivedRows = receivedResults.map { dto ->
        val cachedSigned = cached?.received?.firstOrNull { it.id == dto.id }?.peerAvatarSignedUrl
        val signed = signUrl(dto.fromAvatarUrl.orEmpty(), cachedSigned)
        // Status code: 1 accepted, 2 or 3 declined, anything else pending
        val status = when (dto.status) {
            1 -> BuddyUiMapper.InviteStatus.ACCEPTED
            2, 3 -> BuddyUiMapper.InviteStatus.DECLINED
            else -> BuddyUiMapper.InviteStatus.PENDING
        }
        val peerName = dto.fromName.ifBlank { "用户" }
        // Unlike sent rows, a blank time on a received row falls back to "刚刚" alone, with no
        // suffix.
        val timeText = BuddyRelativeTime.formatRelative(dto.createdAt).ifBlank { "刚刚" }
        // Action buttons appear only on pending received invites.
        BuddyUiMapper.InviteReceivedRow(
            id = dto.id,
            peerName = peerName,
            peerAvatarUrl = dto.fromAvatarUrl,
            peerAvatarSignedUrl = signed,
            peerVipLevel = dto.peerVipLevel,
            peerVipExpireTime = dto.peerVipExpireTime,
            receivedAtText = timeText,
            totalWords = dto.peerTotalWords,
            streakDays = dto.peerStreakDays,
            status = status,
            isShowActions = status == BuddyUiMapper.InviteStatus.PENDING
        )
    }

    // Only received invites are counted; for example, statuses 0, 2 and 5 give 2, since 2 maps to
    // declined.
    val pendingCount = receivedRows.count { it.status == BuddyUiMapper.InviteStatus.PENDING }
    val pageData = BuddyRepository.PageData(
        meCard,
        sentRows,
        receivedRows,
        pendingCount,
        summary?.studyDaysCount ?: 0
    )
    // With no user service or a non-positive id, nothing is cached, but the page is still
    // returned.
    val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
    if (userId > 0) {
        PageCacheStore.saveJson(pageData, TabCacheKeys.buddyPageKey(userId))
    }
    pageData
}
