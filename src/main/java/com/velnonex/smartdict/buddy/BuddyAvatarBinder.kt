/*
 * Binds a buddy avatar view tree from a Model: a colored circular initial, an optional remote
 * photo, a ring and a VIP badge, all sized from sizeDp. bindAvatar finds four child views by id,
 * colors the initial through BuddyAvatarPalette, and scales padding and text. It then shows the
 * photo or the initial based on URL and signature checks, and picks the ring and badge from
 * AvatarVipHelper's kind. AvatarImageLoader callbacks can change visibility after bindAvatar
 * returns.
 */
package com.velnonex.smartdict.buddy

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.AvatarImageLoader
import com.velnonex.smartdict.network.CosSigner

object BuddyAvatarBinder {
    /**
     * sizeDp below 44 is treated as 44, and vipBadgeScale is clamped to 0.3..1 before use.
     */
    data class Model(
        val name: String,
        val avatarUrl: String = "",
        val avatarSignedUrl: String? = null,
        val vipLevel: Int = 0,
        val vipExpireTime: String = "",
        val sizeDp: Int = 44,
        val vipBadgeScale: Float = 1.0f,
    )

    private const val BASE_SIZE_DP = 44

    fun bindAvatar(root: View, model: Model) {
        val frame = root.findViewById<FrameLayout>(R.id.avatarFrame)
        val initialText = root.findViewById<TextView>(R.id.avatarText)
        val avatarImage = root.findViewById<ImageView>(R.id.avatarImage)
        val vipBadge = root.findViewById<TextView>(R.id.vipBadge)

        val palette = BuddyAvatarPalette.pickColors(model.name)
        // Blank or empty names show "?", and the first character after trimming is shown.
        val safeInitial = model.name.trim().firstOrNull()?.toString() ?: "?"
        initialText.text = safeInitial
        initialText.setTextColor(palette.text)

        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(palette.bg)
        }
        initialText.background = circle
        // Sizes scale relative to the base avatar size, never below it
        val scale = (if (model.sizeDp >= BASE_SIZE_DP) model.sizeDp else BASE_SIZE_DP) / BASE_SIZE_DP.toFloat()
        // For example, sizeDp 66 gives a scale of 1.5, and a vipBadgeScale of 0.5 then gives 0.75.
        val vipScale = model.vipBadgeScale.coerceIn(0.3f, 1f) * scale
        val density = root.context.resources.displayMetrics.density
        // At density 2 and scale 1.5 this is 6 px, with a floor of 1 dp truncated to whole pixels.
        val ringPadding = (2f * scale * density).toInt().coerceAtLeast((1f * density).toInt())
        frame.setPadding(ringPadding, ringPadding, ringPadding, ringPadding)
        initialText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f * scale)

        // Height has a 9 dp floor, e.g. vipScale 0.75 at density 2 gives 19 px, above the 18 px
        // floor.
        val badgeHeight = (13f * vipScale * density).toInt().coerceAtLeast((9f * density).toInt())
        val badgeHPadding = (3f * vipScale * density).toInt().coerceAtLeast((1.5f * density).toInt())
        // A hard cast, so the badge's parent must be a FrameLayout or this throws.
        val lpBadge = vipBadge.layoutParams as FrameLayout.LayoutParams
        lpBadge.height = badgeHeight
        lpBadge.width = ViewGroup.LayoutParams.WRAP_CONTENT
        vipBadge.layoutParams = lpBadge
        vipBadge.minWidth = badgeHeight
        vipBadge.setPadding(badgeHPadding, 0, badgeHPadding, 0)
        // applyBadgeStyle overwrites this size for VIP and SVIP, and NONE hides the badge.
        vipBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.5f * vipScale)

        val avatarUrl = model.avatarUrl.trim()
        // Null when no signed URL was given or CosSigner.isSignValid rejects it.
        val signedUrl = model.avatarSignedUrl?.takeIf { CosSigner.isSignValid(it) }
        // The photo loads only when the URL is non-blank and the signed URL passes CosSigner.isSignValid.
        // The initial stays shown until the success callback hides it, and failure brings it back.
        if (avatarUrl.isNotEmpty() && signedUrl != null) {
            avatarImage.visibility = View.VISIBLE
            initialText.visibility = View.VISIBLE
            AvatarImageLoader.load(
                avatarImage,
                avatarUrl,
                signedUrl,
                palette.bg,
                { initialText.visibility = View.GONE },
                {
                    avatarImage.visibility = View.GONE
                    initialText.visibility = View.VISIBLE
                },
            )
        } else if (avatarUrl.isEmpty() || !AvatarImageLoader.isLoaded(avatarImage, avatarUrl)) {
            // Reached when the URL is blank, or when there is no usable signed URL and isLoaded is
            // false for this URL.
            avatarImage.visibility = View.GONE
            initialText.visibility = View.VISIBLE
            AvatarImageLoader.clear(avatarImage)
        } else {
            // The URL is non-blank and has no usable signed URL, but isLoaded is true, so the
            // image already in the view is kept.
            avatarImage.visibility = View.VISIBLE
            initialText.visibility = View.GONE
        }

        when (AvatarVipHelper.getVipKind(model.vipLevel, model.vipExpireTime)) {
            AvatarVipKind.VIP -> {
                frame.setBackgroundResource(R.drawable.buddy_avatar_ring_vip)
                vipBadge.visibility = View.VISIBLE
                vipBadge.text = "V"
                vipBadge.setBackgroundResource(R.drawable.buddy_avatar_ring_vip_badge)
                applyBadgeStyle(vipBadge, vipScale, marginRatio = 1f, textSize = 7.5f, textColor = Color.WHITE)
            }

            AvatarVipKind.SVIP -> {
                frame.setBackgroundResource(R.drawable.buddy_avatar_ring_svip)
                vipBadge.visibility = View.VISIBLE
                vipBadge.text = "SVIP"
                vipBadge.setBackgroundResource(R.drawable.buddy_avatar_ring_svip_badge)
                // A marginRatio of -4 gives a negative end margin, e.g. -4 × 0.75 × 2 = -6 px at
                // density 2.
                applyBadgeStyle(vipBadge, vipScale, marginRatio = -4f, textSize = 6.2f, textColor = 0xFFFFE9A8.toInt())
            }

            AvatarVipKind.NONE -> {
                frame.setBackgroundResource(R.drawable.buddy_avatar_ring_normal)
                vipBadge.visibility = View.GONE
            }
        }
    }

    /**
     * Returns without changes unless the badge has FrameLayout.LayoutParams; margins scale in dp
     * and text in sp.
     */
    fun applyBadgeStyle(
        badge: TextView,
        scale: Float,
        marginRatio: Float,
        textSize: Float,
        textColor: Int,
    ) {
        val density = badge.resources.displayMetrics.density
        val lp = badge.layoutParams as? FrameLayout.LayoutParams ?: return
        // Pixel values truncate toward zero, e.g. a bottom margin of 1 × 0.75 × 2 = 1.5 becomes 1
        // px.
        lp.marginEnd = (marginRatio * scale * density).toInt()
        lp.bottomMargin = (1f * scale * density).toInt()
        badge.layoutParams = lp
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * scale)
        badge.setTextColor(textColor)
    }
}
