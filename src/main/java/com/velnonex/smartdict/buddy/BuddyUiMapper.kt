/*
 * Converts buddy-record, profile and home-summary DTOs into display models for the buddy screens:
 * invite rows, a personal card and a buddy detail view. Raw status codes become a three-state
 * enum, and the pending state alone enables the cancel or accept/decline controls. Creation and
 * acceptance timestamps go through BuddyRelativeTime. The detail mapper asks ServiceManager for
 * the current user id to decide which side of a record is the peer. Signed avatar URLs are not
 * resolved here: the detail mapper receives one from its caller, and the other models default it
 * to null.
 */
package com.velnonex.smartdict.buddy

import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.UserProfileDto
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Stateless apart from the user-service lookup in mapBuddyDetailUi, so every mapper can be called
 * from any thread that can reach ServiceManager.
 */
object BuddyUiMapper {

    enum class InviteStatus {
        PENDING,
        ACCEPTED,
        DECLINED
    }

    /**
     * A row for an invite someone sent to me; the peer fields describe the sender.
     */
    data class InviteReceivedRow(
        val id: Int,
        val peerName: String,
        val peerAvatarUrl: String,
        val peerAvatarSignedUrl: String? = null,
        val peerVipLevel: Int = 0,
        val peerVipExpireTime: String = "",
        val receivedAtText: String,
        val totalWords: Int,
        val streakDays: Int,
        val status: InviteStatus,
        val isShowActions: Boolean
    )

    data class InviteSentRow(
        val id: Int,
        val peerName: String,
        val peerAvatarUrl: String,
        val peerAvatarSignedUrl: String? = null,
        val peerVipLevel: Int = 0,
        val peerVipExpireTime: String = "",
        val sentAtText: String,
        val status: InviteStatus,
        val isShowCancel: Boolean
    )

    data class BuddyShortcut(
        val id: Int,
        val name: String,
        val avatarUrl: String,
        val avatarSignedUrl: String? = null,
        val vipLevel: Int = 0,
        val vipExpireTime: String = "",
        val badge: String,
        val badgeTone: String
    )

    data class MeCard(
        val nickName: String,
        val avatarUrl: String,
        val avatarSignedUrl: String? = null,
        val vipLevel: Int = 0,
        val vipExpireTime: String = "",
        val totalWords: Int = 0,
        val totalDays: Int = 0,
        val streak: Int = 0
    )

    /**
     * Its name, peer id, avatar and subscription flag are picked from the record's from or to
     * side, depending on which side the current user is.
     */
    data class BuddyDetailUi(
        val id: Int,
        val name: String,
        val peerUserId: Int,
        val avatarUrl: String,
        val avatarSignedUrl: String? = null,
        val vipLevel: Int,
        val vipExpireTime: String,
        val daysAsBuddy: Int,
        val togetherCount: Int,
        val togetherWords: Int,
        val myDays: Int,
        val theirDays: Int,
        val isTodayChecked: Boolean,
        val todayStatusText: String,
        val shareCardLabel: String,
        val shareCardTitle: String,
        val shareNudgeTitle: String,
        val isSubscribed: Boolean,
        val removeTitle: String,
        val removeContent: String
    )

    /** 状态码：1 已接受，2/3 已拒绝或已撤回，其余待确认。 */
    private fun statusOf(code: Int): InviteStatus = when (code) {
        1 -> InviteStatus.ACCEPTED
        // Codes 2 and 3 both become DECLINED, so a declined invite and a withdrawn one look the
        // same to the UI.
        2, 3 -> InviteStatus.DECLINED
        else -> InviteStatus.PENDING
    }

    /** 我的卡片：资料优先，学习天数取自首页汇总；头像签名由调用方补。 */
    fun mapMeCard(profile: UserProfileDto?, summary: HomeSummaryDto? = null): MeCard = MeCard(
        nickName = profile?.nickName?.trim().orEmpty().ifBlank { "我" },
        avatarUrl = profile?.avatarUrl.orEmpty(),
        vipLevel = profile?.vipLevel ?: 0,
        vipExpireTime = profile?.vipExpireTime.orEmpty(),
        totalWords = profile?.totalWordsLearned ?: summary?.totalWordsLearned ?: 0,
        totalDays = summary?.studyDaysCount ?: 0,
        streak = profile?.streakDays ?: summary?.streakDays ?: 0
    )

    /**
     * Reads the recipient side of the record, because the current user is the sender.
     */
    fun mapInviteSent(dto: BuddyRecordDto): InviteSentRow {
        val status = statusOf(dto.status)
        // A blank relative time becomes "刚刚发出邀请"; any other result gets "发出邀请" appended.
        val relative = BuddyRelativeTime.formatRelative(dto.createdAt)
        return InviteSentRow(
            id = dto.id,
            peerName = dto.toName.ifBlank { "用户" },
            peerAvatarUrl = dto.toAvatarUrl,
            peerVipLevel = dto.peerVipLevel,
            peerVipExpireTime = dto.peerVipExpireTime,
            sentAtText = if (relative.isBlank()) "刚刚发出邀请" else relative + "发出邀请",
            status = status,
            isShowCancel = status == InviteStatus.PENDING
        )
    }

    /**
     * Reads the from side for the peer, and also takes the peer's word total and streak from the
     * record.
     */
    fun mapInviteReceived(dto: BuddyRecordDto): InviteReceivedRow {
        val status = statusOf(dto.status)
        return InviteReceivedRow(
            id = dto.id,
            peerName = dto.fromName.ifBlank { "用户" },
            peerAvatarUrl = dto.fromAvatarUrl,
            peerVipLevel = dto.peerVipLevel,
            peerVipExpireTime = dto.peerVipExpireTime,
            receivedAtText = BuddyRelativeTime.formatRelative(dto.createdAt).ifBlank { "刚刚" },
            totalWords = dto.peerTotalWords,
            streakDays = dto.peerStreakDays,
            status = status,
            isShowActions = status == InviteStatus.PENDING
        )
    }

    /** 详情：对方在记录的另一侧；成为搭子的当天算第 1 天；今日达到目标（默认 30）算已打卡。 */
    fun mapBuddyDetailUi(dto: BuddyRecordDto, myDays: Int, avatarSignedUrl: String?): BuddyDetailUi {
        // When the user service is missing, meId is 0. A real fromUserId then never matches, so
        // the from side is treated as the peer.
        val meId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        val iAmFrom = dto.fromUserId == meId
        // A null or unparseable acceptedAt leaves since null, and daysAsBuddy becomes 0. Otherwise
        // the instant is converted to a calendar date in the device's time zone.
        val since = BuddyRelativeTime.parseInstant(dto.acceptedAt)?.atZone(ZoneId.systemDefault())?.toLocalDate()
        // A goal of zero or less is replaced by 30. For example, a goal of 0 with 30 words today
        // counts as checked.
        val goal = if (dto.peerTodayDailyGoal > 0) dto.peerTodayDailyGoal else 30
        // daysAsBuddy counts inclusively. Accepted today gives 0+1=1, and accepted yesterday gives
        // 1+1=2. An acceptance date later than today gives a negative value, which coerceAtLeast
        // raises to 1.
        return BuddyDetailUi(
            id = dto.id,
            name = (if (iAmFrom) dto.toName else dto.fromName).ifBlank { "搭子" },
            peerUserId = if (iAmFrom) dto.toUserId else dto.fromUserId,
            avatarUrl = if (iAmFrom) dto.toAvatarUrl else dto.fromAvatarUrl,
            avatarSignedUrl = avatarSignedUrl,
            vipLevel = dto.peerVipLevel,
            vipExpireTime = dto.peerVipExpireTime,
            daysAsBuddy = since?.let { ChronoUnit.DAYS.between(it, LocalDate.now()).toInt() + 1 }?.coerceAtLeast(1) ?: 0,
            togetherCount = dto.togetherCount,
            togetherWords = dto.togetherWords,
            myDays = myDays,
            theirDays = dto.peerStudyDays,
            isTodayChecked = dto.peerTodayWords >= goal,
            todayStatusText = dto.todayStatusText,
            shareCardLabel = dto.shareCardLabel,
            shareCardTitle = dto.shareCardTitle,
            shareNudgeTitle = dto.shareNudgeTitle,
            isSubscribed = if (iAmFrom) dto.subscribedByFrom else dto.subscribedByTo,
            removeTitle = dto.removeBuddyConfirmTitle,
            removeContent = dto.removeBuddyConfirmContent
        )
    }
}
