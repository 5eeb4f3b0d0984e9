/*
 * Turns a profile's vipLevel and vipExpireTime into the strings and the flag the page shows for
 * membership. Levels 1 and 2 are timed VIP and SVIP, and 3 and 4 are their permanent forms. Any
 * other level gets the non-member defaults.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.network.model.UserProfileDto
import java.text.SimpleDateFormat
import java.util.Locale

// ── VipUiMapper ─────────────
object VipUiMapper {

    /**
     * 会员展示信息：
     * - vipKind        : 角标类型（空字符串 = 无角标，"vip" / "svip" / "expired"）
     * - vipLabel       : 会员标签（"VIP" / "SVIP" / "普通用户"）
     * - vipCenterTitle : 会员中心标题（"会员续费" / "查看会员" / "升级会员" / "开通会员"）
     * - vipCenterRight : 会员中心右侧描述（"VIP · 到期 2026-01-08" / "VIP · 已过期" / "永久 VIP" / ""）
     */
    data class VipView(
        val vipKind: String = "",
        val vipLabel: String = "普通用户",
        val vipCenterTitle: String = "开通会员",
        val vipCenterRight: String = "",
        val vipActive: Boolean = false
    )

    fun toVipView(dto: UserProfileDto): VipView {
        val lv = dto.vipLevel
        val isPermanent = lv == 3 || lv == 4
        val isSvip = lv == 2 || lv == 4
        val isVip = lv == 1 || lv == 3
        /**
         * Permanent levels skip the date check. For timed levels the expiry must parse and lie
         * after the current time; a blank or unparseable expiry becomes 0, so the membership
         * counts as expired.
         */
        val isActive = if (isPermanent) true else {
            val et = dto.vipExpireTime
            // 先按带时间的格式解析，失败再按纯日期解析；都失败视为 0
            val expireAt = if (et.isBlank()) 0L else runCatching {
                (runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(et) }.getOrNull()
                    ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(et))?.time ?: 0L
            }.getOrDefault(0L)
            (lv == 1 || lv == 2) && expireAt > System.currentTimeMillis()
        }

        // vipKind
        val vipKind = when {
            // The order matters: permanent levels are checked first, other untimed levels get no
            // badge, and only after that does a past expiry give "expired". For example, level 1
            // with a past expiry gives kind "expired" but label "VIP".
            isPermanent -> if (isSvip) "svip" else "vip"
            lv != 1 && lv != 2 -> ""
            !isActive -> "expired"
            isSvip -> "svip"
            else -> "vip"
        }

        // vipLabel
        val vipLabel = when {
            isSvip -> "SVIP"
            isVip -> "VIP"
            else -> "普通用户"
        }

        // vipCenterTitle + vipCenterRight
        val et = dto.vipExpireTime
        /**
         * Only an active timed membership gets a date, so the expired text never includes one.
         */
        val expireLabel = if (lv != 0 && !isPermanent && isActive) {
            formatDate(et)
        } else ""

        val (centerTitle, centerRight) = when (lv) {
            1, 2 -> "会员续费" to "${if (isSvip) "SVIP" else "VIP"}${if (isActive) " · 到期 $expireLabel" else " · 已过期"}"
            3 -> "升级会员" to "永久 VIP"
            4 -> "查看会员" to "永久 SVIP"
            else -> "开通会员" to ""
        }

        return VipView(
            vipKind = vipKind,
            vipLabel = vipLabel,
            vipCenterTitle = centerTitle,
            vipCenterRight = centerRight,
            vipActive = isActive
        )
    }

    /**
     * Accepts date-time or date-only input and reformats it as year-month-day in the default
     * locale. Blank input gives "", and unparseable input is returned unchanged.
     */
    fun formatDate(iso: String): String {
        if (iso.isBlank()) return ""
        val date = runCatching {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            sdf.parse(iso)
        }.getOrNull() ?: runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(iso)
        }.getOrNull() ?: return iso
        return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(date)
    }
}
