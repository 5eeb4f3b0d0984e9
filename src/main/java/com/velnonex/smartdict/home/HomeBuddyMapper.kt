/*
 * Turns a buddy record from the network into a home-screen item. It picks the other person's name
 * and avatar, then chooses a badge by comparing that person's words today with their daily goal.
 */
package com.velnonex.smartdict.home

import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.buddy.BuddyUiMapper
import com.velnonex.smartdict.network.model.BuddyRecordDto

/** 头像只填公开链接，avatarSignedUrl 留空 */
object HomeBuddyMapper {
    fun fromRecord(record: BuddyRecordDto): HomeBuddyItem {
        val userService = ServiceManager.getService(IUserService::class.java)
        // Without the user service the id is 0, so the record counts as the user's own only when
        // fromUserId is also 0.
        val currentUserId = userService?.userId ?: 0
        // When the current user is the sender, the peer is the recipient, so the to-side name and
        // avatar are used; otherwise the from-side ones are.
        val isSelf = record.fromUserId == currentUserId
        val name = if (isSelf) record.toName else record.fromName
        val resolvedName = if (name.isBlank()) "搭子" else name
        val resolvedAvatarUrl = if (isSelf) record.toAvatarUrl else record.fromAvatarUrl

        // A negative word count is treated as zero.
        val todayWords = record.peerTodayWords.takeIf { it >= 0 } ?: 0
        val rawGoal = record.peerTodayDailyGoal
        // A goal of zero or less falls back to 30.
        val dailyGoal = if (rawGoal > 0) rawGoal else 30
        // For example, 0 words gives "none", 12 words against goal 30 gives "progress", and 30 or
        // more gives "done". The adapter clears the text for "none", so the "×" is not displayed.
        val (tone, badge) = when {
            todayWords <= 0 -> "none" to "×"
            todayWords >= dailyGoal -> "done" to "✓"
            else -> "progress" to ""
        }

        // The shortcut is built with a null signed link and then copied field by field, so the
        // item keeps its null avatarSignedUrl default.
        return BuddyUiMapper.BuddyShortcut(
            record.id,
            resolvedName,
            resolvedAvatarUrl,
            null,
            record.peerVipLevel,
            record.peerVipExpireTime,
            badge,
            tone
        ).let { shortcut ->
            HomeBuddyItem(
                id = shortcut.id,
                name = shortcut.name,
                avatarUrl = shortcut.avatarUrl,
                vipLevel = shortcut.vipLevel,
                vipExpireTime = shortcut.vipExpireTime,
                badge = shortcut.badge,
                badgeTone = shortcut.badgeTone
            )
        }
    }
}
