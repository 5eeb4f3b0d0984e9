/*
 * Fills a profile avatar view with the name's initial as a fallback, an avatar image when one can
 * be shown, and a ring and badge for the membership kind. bind looks up four child views by id
 * under root, so root must contain them. Which image path runs depends on three checks: whether a
 * direct URL exists, whether the signed COS value passes CosSigner.isSignValid, and whether
 * AvatarImageLoader already has that URL loaded.
 */
package com.velnonex.smartdict.profile

import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.AvatarImageLoader
import com.velnonex.smartdict.network.CosSigner

object ProfileAvatarBinder {
    @JvmStatic
    fun applyAvatarTextStyle(
        tv: TextView,
        marginEndDp: Float,
        textSizeSp: Float,
        textColor: Int,
    ) {
        val density = tv.resources.displayMetrics.density
        // Returns without changes if the badge's params are not FrameLayout params, since the
        // margins are set on those. The bottom margin is always 1dp.
        val lp = tv.layoutParams as? FrameLayout.LayoutParams ?: return
        lp.marginEnd = (density * marginEndDp).toInt()
        lp.bottomMargin = (density * 1f).toInt()
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        tv.setTextColor(textColor)
        // Assigning the params back is what applies the changed margins.
        tv.layoutParams = lp
    }

    @JvmStatic
    fun bind(
        root: View,
        name: String,
        avatarUrl: String,
        avatarCos: String?,
        vipKind: String,
    ) {
        val avatarContainer = root.findViewById<FrameLayout>(R.id.avatarContainer)
        val tvInitial = root.findViewById<TextView>(R.id.tvInitial)
        val ivAvatar = root.findViewById<ImageView>(R.id.ivAvatar)
        val tvVipBadge = root.findViewById<TextView>(R.id.tvVipBadge)

        val safeName = name.trim()
        // A name that is empty or only whitespace gives "我" as the initial; otherwise the first
        // character after trimming is used.
        val initial =
            safeName.firstOrNull()?.toString().orEmpty().ifEmpty {
                "我"
            }
        tvInitial.text = initial

        val directUrl = avatarUrl.trim()
        // cosUrl is non-null only when a signed value exists and passes the signature check.
        val cosUrl = avatarCos?.takeIf { CosSigner.isSignValid(it) }
        // The full load runs only when both a direct URL and a valid signed value exist. The
        // visibility set first shows the image at once if it is already loaded, and the callbacks
        // then settle the final state.
        if (!directUrl.isBlank() && cosUrl != null) {
            if (AvatarImageLoader.isLoaded(ivAvatar, directUrl)) {
                ivAvatar.visibility = View.VISIBLE
                tvInitial.visibility = View.GONE
            } else {
                ivAvatar.visibility = View.INVISIBLE
                tvInitial.visibility = View.VISIBLE
            }
            AvatarImageLoader.load(
                imageView = ivAvatar,
                rawUrl = directUrl,
                signedUrl = cosUrl,
                onSuccess = {
                    ivAvatar.visibility = View.VISIBLE
                    tvInitial.visibility = View.GONE
                },
                onFailure = {
                    ivAvatar.visibility = View.INVISIBLE
                    tvInitial.visibility = View.VISIBLE
                },
            )
        } else if (!directUrl.isBlank() && AvatarImageLoader.isLoaded(ivAvatar, directUrl)) {
            // Already loaded but without a valid signed value, so the image is shown and nothing
            // is loaded.
            ivAvatar.visibility = View.VISIBLE
            tvInitial.visibility = View.GONE
        } else if (!directUrl.isBlank()) {
            // No valid signed value and not yet loaded, so the initial stays visible until the
            // cache lookup succeeds.
            ivAvatar.visibility = View.INVISIBLE
            tvInitial.visibility = View.VISIBLE
            // 只从缓存加载，不发起网络请求
            AvatarImageLoader.loadFromCache(
                imageView = ivAvatar,
                url = directUrl,
                onSuccess = {
                    ivAvatar.visibility = View.VISIBLE
                    tvInitial.visibility = View.GONE
                },
                onUnavailable = {
                    ivAvatar.visibility = View.INVISIBLE
                    tvInitial.visibility = View.VISIBLE
                },
            )
        } else {
            // No URL at all, so any image previously set on this view is cleared and the initial
            // is shown.
            ivAvatar.visibility = View.INVISIBLE
            tvInitial.visibility = View.VISIBLE
            AvatarImageLoader.clear(ivAvatar)
        }

        // Any vipKind other than svip, vip or expired, including an empty one, shows the plain
        // ring and hides the badge.
        when (vipKind) {
            "svip" -> {
                avatarContainer.setBackgroundResource(R.drawable.bg_avatar_ring_svip)
                tvVipBadge.visibility = View.VISIBLE
                tvVipBadge.text = "SVIP"
                tvVipBadge.setBackgroundResource(R.drawable.bg_avatar_vip_svip)
                // The SVIP badge is moved 6dp past the end edge at a smaller 9sp size, while the
                // one-letter badges keep a zero end margin at 11sp.
                applyAvatarTextStyle(tvVipBadge, -6f, 9f, -0x1658)
            }

            "vip" -> {
                avatarContainer.setBackgroundResource(R.drawable.bg_avatar_ring_vip)
                tvVipBadge.visibility = View.VISIBLE
                tvVipBadge.text = "V"
                tvVipBadge.setBackgroundResource(R.drawable.bg_avatar_vip_vip)
                applyAvatarTextStyle(tvVipBadge, 0f, 11f, -0x1)
            }

            "expired" -> {
                avatarContainer.setBackgroundResource(R.drawable.bg_avatar_ring_expired)
                tvVipBadge.visibility = View.VISIBLE
                tvVipBadge.text = "V"
                tvVipBadge.setBackgroundResource(R.drawable.bg_avatar_vip_expired)
                applyAvatarTextStyle(tvVipBadge, 0f, 11f, -0x1)
            }

            else -> {
                avatarContainer.setBackgroundResource(R.drawable.bg_avatar_ring)
                tvVipBadge.visibility = View.GONE
            }
        }
    }
}
