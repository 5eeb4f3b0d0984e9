package com.velnonex.smartdict.buddy

/**
 * Plain value shapes for the buddy screens. Being data classes, two rows with the same field
 * values compare equal.
 */
object BuddyUiMapper {

    enum class InviteStatus {
        PENDING,
        ACCEPTED,
        DECLINED
    }

    /**
     * showActions is stored apart from status and nothing here ties the two together, so whoever
     * builds the row keeps them consistent.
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
        val showActions: Boolean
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
        val showCancel: Boolean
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

    /**
     * Counts default to 0, so a card built without stats shows zeros rather than failing to
     * construct.
     */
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
     * Unlike the other shapes, vipLevel and vipExpireTime have no defaults here, so every caller
     * must pass them.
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
        val todayChecked: Boolean,
        val todayStatusText: String,
        val shareCardLabel: String,
        val shareCardTitle: String,
        val shareNudgeTitle: String,
        val subscribed: Boolean,
        val removeTitle: String,
        val removeContent: String
    )

}
