package com.velnonex.smartdict.home

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.AvatarImageLoader
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.NotifyUnreadStore
import kotlinx.coroutines.launch

class TabAppHeaderBinder(
    private val fragment: Fragment,
    headerRoot: View
) {
    data class Style(
        val showAvatar: Boolean = false,
        val showStreak: Boolean = false,
        val showSearch: Boolean = false,
        val plainSearchIcon: Boolean = true
    )

    private var showAvatar: Boolean = false

    private val tvTitle: TextView = headerRoot.findViewById(R.id.tvTabTitle)
    private val tvStreak: TextView = headerRoot.findViewById(R.id.tvHeaderStreak)
    private val ivAvatar: ImageView = headerRoot.findViewById(R.id.ivHeaderAvatar)
    private val tvInitial: TextView = headerRoot.findViewById(R.id.tvHeaderAvatarInitial)
    private val btnProfile: View = headerRoot.findViewById(R.id.btnGlobalProfile)
    private val btnSearch: ImageButton = headerRoot.findViewById(R.id.btnGlobalSearch)
    private val tvAvatarBadge: TextView = headerRoot.findViewById(R.id.tvAvatarBadge)

    private var lastAvatarRaw: String = ""

    fun setTitle(title: String) {
        tvTitle.text = title
    }

    fun applyStyle(style: Style) {
        showAvatar = style.showAvatar
        btnProfile.visibility = if (style.showAvatar) View.VISIBLE else View.GONE
        tvStreak.visibility = if (style.showStreak) View.VISIBLE else View.GONE
        btnSearch.visibility = if (style.showSearch) View.VISIBLE else View.GONE
        if (style.showSearch) {
            if (style.plainSearchIcon) {
                btnSearch.setBackgroundResource(android.R.color.transparent)
                btnSearch.setImageResource(R.drawable.ic_search_plain)
            } else {
                btnSearch.setBackgroundResource(R.drawable.bg_btn_glass)
                btnSearch.setImageResource(R.drawable.ic_home_search)
            }
        }
        if (!style.showAvatar) {
            ivAvatar.visibility = View.GONE
            tvInitial.visibility = View.GONE
            tvAvatarBadge.visibility = View.GONE
            AvatarImageLoader.clear(ivAvatar)
            lastAvatarRaw = ""
        }
    }

    suspend fun apply(nickname: String, avatarRaw: String, signedAvatar: String?, streak: Int) {
        if (!showAvatar || showGuest()) return
        val userService = ServiceManager.getService(IUserService::class.java)
        val initialSource = nickname.trim().ifBlank { userService?.nickname.orEmpty().trim() }
        tvInitial.text = initialSource.firstOrNull()?.toString() ?: "我"
        if (tvStreak.visibility == View.VISIBLE) {
            tvStreak.text = "🔥 ${streak.coerceAtLeast(0)}"
        }

        val resolvedAvatarRaw = avatarRaw.trim().ifBlank { userService?.avatarUrl.orEmpty().trim() }
        if (resolvedAvatarRaw.isBlank()) {
            showInitialAvatar()
            lastAvatarRaw = ""
            return
        }
        if (resolvedAvatarRaw == lastAvatarRaw &&
            AvatarImageLoader.isLoaded(ivAvatar, resolvedAvatarRaw)
        ) {
            return
        }

        val displayUrl = CosSigner.signOrReuse(resolvedAvatarRaw, signedAvatar)
        if (displayUrl.isNullOrBlank()) {
            showInitialAvatar()
            lastAvatarRaw = ""
        } else {
            ivAvatar.visibility = View.VISIBLE
            tvInitial.visibility = View.GONE
            AvatarImageLoader.load(ivAvatar, resolvedAvatarRaw, displayUrl)
            lastAvatarRaw = resolvedAvatarRaw
        }
    }

    fun applyHeader(header: HomeHeader) {
        if (!showAvatar || showGuest()) return
        val userService = ServiceManager.getService(IUserService::class.java)
        val initialSource = header.nickName.trim().ifBlank { userService?.nickname.orEmpty().trim() }
        tvInitial.text = initialSource.firstOrNull()?.toString() ?: "我"
        val avatarRaw = header.avatarUrl.trim().ifBlank { userService?.avatarUrl.orEmpty().trim() }
        if (avatarRaw.isBlank()) {
            showInitialAvatar()
            lastAvatarRaw = ""
            return
        }
        if (avatarRaw == lastAvatarRaw && AvatarImageLoader.isLoaded(ivAvatar, avatarRaw)) {
            return
        }

        val prefilled = header.avatarSignedUrl?.takeIf { CosSigner.isSignValid(it) }
        if (prefilled != null) {
            ivAvatar.visibility = View.VISIBLE
            tvInitial.visibility = View.GONE
            AvatarImageLoader.load(ivAvatar, avatarRaw, prefilled)
            lastAvatarRaw = avatarRaw
            return
        }

        ivAvatar.visibility = View.GONE
        tvInitial.visibility = View.VISIBLE
        lastAvatarRaw = avatarRaw
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val signed = CosSigner.signOrReuse(avatarRaw, header.avatarSignedUrl) ?: return@launch
            if (!fragment.isAdded) return@launch
            ivAvatar.visibility = View.VISIBLE
            tvInitial.visibility = View.GONE
            AvatarImageLoader.load(ivAvatar, avatarRaw, signed)
            lastAvatarRaw = avatarRaw
        }
    }

    fun showGuest(): Boolean {
        val userService = ServiceManager.getService(IUserService::class.java)
        if (userService != null && userService.isLoggedIn) return false
        tvInitial.text = "我"
        showInitialAvatar()
        lastAvatarRaw = ""
        return true
    }

    fun refreshFromLocal() {
        if (!showAvatar || showGuest()) return
        val userService = ServiceManager.getService(IUserService::class.java) ?: return
        tvInitial.text = userService.nickname.trim().firstOrNull()?.toString() ?: "我"
        val raw = userService.avatarUrl.trim()
        if (raw.isBlank()) {
            showInitialAvatar()
            lastAvatarRaw = ""
            return
        }
        if (raw == lastAvatarRaw && AvatarImageLoader.isLoaded(ivAvatar, raw)) return
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val signed = CosSigner.sign(raw) ?: return@launch
            ivAvatar.visibility = View.VISIBLE
            tvInitial.visibility = View.GONE
            AvatarImageLoader.load(ivAvatar, raw, signed)
            lastAvatarRaw = raw
        }
    }

    fun setBadgeCount(count: Int) {
        if (!showAvatar || count <= 0) {
            tvAvatarBadge.visibility = View.GONE
            return
        }
        tvAvatarBadge.visibility = View.VISIBLE
        tvAvatarBadge.text = if (count > 99) "99+" else count.toString()
    }

    fun refreshNotifyBadge() {
        if (!showAvatar) {
            tvAvatarBadge.visibility = View.GONE
            return
        }
        val userService = ServiceManager.getService(IUserService::class.java)
        if (userService == null || !userService.isLoggedIn) {
            setBadgeCount(0)
            return
        }
        setBadgeCount(NotifyUnreadStore.getCachedCount())
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val count = NotifyUnreadStore.refresh(false)
            if (fragment.isAdded) setBadgeCount(count)
        }
    }

    fun bindListeners() {
        val ctx = fragment.requireContext()
        // The index selects which action the shared click listener performs.
        btnProfile.setOnClickListener(HomeActionClickListener(ctx, 0))
        btnSearch.setOnClickListener(HomeActionClickListener(ctx, 1))
    }

    fun showInitialAvatar() {
        ivAvatar.visibility = View.GONE
        tvInitial.visibility = View.VISIBLE
        AvatarImageLoader.clear(ivAvatar)
    }
}
