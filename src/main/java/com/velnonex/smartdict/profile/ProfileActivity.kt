/*
 * Shows the signed-in user's profile page: nickname, a combined ID, learning stats, the avatar,
 * and a menu list that can start with a VIP row. onCreate wires the views and paints the cached
 * page and cached-platform menus at once. onResume either shows the login hint, patches only the
 * notification dot, or starts loadData once. loadData fetches platform info, the unread count and
 * the page in a coroutine, rebuilds lastMenuItems, then calls bindData, which calls renderMenus to
 * redraw menuContainer from lastData, lastMenuItems and skipVipCheck. initialLoaded, skipVipCheck
 * and the VIP-level baseline are shared state that these paths read and update in turn.
 */
package com.velnonex.smartdict.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.LoginActivity
import com.velnonex.smartdict.account.LogoutActivity
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.ui.TabLoadStateBinder
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.NumberFormatUtils
import com.velnonex.smartdict.baselib.util.PullRefreshToast
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.NotifyUnreadStore
import com.velnonex.smartdict.network.cache.ProfilePageCachePayload
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys
import kotlinx.coroutines.launch

class ProfileActivity : AppCompatActivity() {

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var loadState: TabLoadStateBinder
    private lateinit var loginHint: TextView
    private lateinit var content: LinearLayout

    private lateinit var profileAvatarRoot: View
    private lateinit var tvNickname: TextView
    private lateinit var tvUserId: TextView
    private lateinit var rowNickname: View
    private lateinit var rowUserId: View

    private lateinit var tvStatsWords: TextView
    private lateinit var tvStatsStreak: TextView
    private lateinit var tvStatsRate: TextView

    private lateinit var btnLogout: TextView

    private lateinit var menuContainer: LinearLayout

    /**
     * Stays false until the first loadData coroutine finishes. showLoginHint sets it back to
     * false, so the first onResume after logging in loads again.
     */
    private var initialLoaded = false
    /**
     * Holds the "appId-userId" text written by bindData. It is empty until the first bind, and
     * copyIdToClipboard does nothing while it is blank.
     */
    private var copyIdText = ""
    /**
     * Holds the page most recently passed to bindData. renderMenus, openEditProfile, openVipModal
     * and the onResume dot patch read it first and fall back to the disk cache only when it is
     * null.
     */
    private var lastData: ProfilePageData? = null
    /**
     * renderMenus only draws this list and never builds it. refreshMenus, loadData or the onResume
     * patch must assign it before renderMenus runs, or the old menus are drawn again.
     */
    private var lastMenuItems: List<ProfileMenuItem> = emptyList()
    /**
     * The first bindData only records the level, and later binds compare against it. This keeps a
     * cached page shown on open from counting as a new purchase.
     */
    private var lastVipLevel = 0
    private var vipLevelBaselineSet = false
    private var currentVipLevel = 0
    /**
     * Copied from platform info. When true, the VIP row is hidden, the avatar gets an empty
     * vipKind, and openVipModal returns at once.
     */
    private var skipVipCheck = false

    private var copyrightTapCount = 0
    private var lastCopyrightTapAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // Draws the content edge to edge under the transparent bars. The insets listener below
        // then pads the scroll view so the content clears the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT

        // 状态栏图标外观控制
        val controllerWindow = window
        val insetsController = WindowInsetsControllerCompat(controllerWindow, controllerWindow.decorView)
        // false asks the system for light-coloured status bar icons.
        insetsController.isAppearanceLightStatusBars = false

        val profileRoot = findViewById<View>(R.id.profileRoot)
        val scrollContent = findViewById<ViewGroup>(R.id.profileScroll)
        // With clipping off, scrolled content can move up into the top padding under the status
        // bar instead of being cut off at the padding edge.
        scrollContent.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(profileRoot) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Replaces only the top padding with the system-bar inset and keeps the other three
            // sides. Because each inset dispatch sets the value rather than adding to it, repeated
            // dispatches do not stack padding.
            scrollContent.setPadding(scrollContent.paddingLeft, bars.top, scrollContent.paddingRight, scrollContent.paddingBottom)
            insets
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        refresh = findViewById(R.id.profileRefresh)
        val profileRefreshRoot = refresh.rootView
        // The retry action of the error state does the same forced, toast-showing reload as
        // pull-to-refresh.
        loadState = TabLoadStateBinder(profileRefreshRoot, refresh) { loadData(force = true, showNetworkToast = true) }
        loginHint = findViewById(R.id.profileLoginHint)
        content = findViewById(R.id.profileContent)

        profileAvatarRoot = findViewById(R.id.profileAvatarRoot)
        tvNickname = findViewById(R.id.profileNicknameValue)
        tvUserId = findViewById(R.id.profileUserIdValue)
        rowNickname = findViewById(R.id.rowNickname)
        rowUserId = findViewById(R.id.rowUserId)

        tvStatsWords = findViewById(R.id.profileStatWords)
        tvStatsStreak = findViewById(R.id.profileStatStreak)
        tvStatsRate = findViewById(R.id.profileStatRate)

        btnLogout = findViewById(R.id.profileLogoutButton)

        menuContainer = findViewById(R.id.menuContainer)

        refresh.setOnRefreshListener { loadData(force = true, showNetworkToast = true) }

        loginHint.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        btnLogout.setOnClickListener {
            startActivity(Intent(this, LogoutActivity::class.java))
        }

        findViewById<View>(R.id.profileEditButton).setOnClickListener { openEditProfile() }
        findViewById<View>(R.id.profileCopyIdButton).setOnClickListener { copyIdToClipboard() }
        profileAvatarRoot.setOnClickListener { openEditProfile() }

        rowNickname.setOnClickListener { openEditProfile() }
        rowUserId.setOnClickListener { copyIdToClipboard() }

        // 版权信息：3 秒内连点 10 次进入调试页
        findViewById<View>(R.id.tvCopyright).setOnClickListener {
            val now = System.currentTimeMillis()
            // The 3-second limit applies to the gap between two taps, not to the whole series. For
            // example, taps 2.5 s apart keep counting, while a pause of more than 3000 ms restarts
            // the count. The tenth counted tap opens DebugActivity and sets the count back to
            // zero.
            if (now - lastCopyrightTapAt > 3_000L) copyrightTapCount = 0
            lastCopyrightTapAt = now
            copyrightTapCount += 1
            if (copyrightTapCount >= 10) {
                copyrightTapCount = 0
                startActivity(Intent(this, DebugActivity::class.java))
            }
        }

        if (isLoggedIn()) {
            // Falls back to 0 when the user service is missing. The cache lookup and the menu
            // build then run for user 0.
            val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
            // 首屏优先展示缓存：没网也能看到已登录状态
            ProfileRepository.loadCachedPage(userId)?.let { bindData(it) }
            // Runs even when nothing is cached. The menus are then built from cached platform info
            // only, so the list is not blank before any network result arrives.
            refreshMenus(userId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back from LogoutActivity drops straight to the login
        // hint.
        if (!isLoggedIn()) {
            showLoginHint()
            return
        }

        // 通知已读状态可能已变化时：只刷新通知角标并同步缓存，不做整页刷新。
        if (ProfileNotifyReadBus.consumeDotDirty()) {
            val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
            // A userId of 0 or less means there is no usable user, so the dot is not refreshed.
            if (userId > 0) {
                lifecycleScope.launch {
                    // Any unread count above zero turns the dot on.
                    val newDot = NotifyUnreadStore.refresh(true) > 0
                    // 更新磁盘缓存
                    if (userId > 0) {
                        val key = TabCacheKeys.profilePageKey(userId)
                        // Rewrites the cache entry only if one already exists, setting the new dot
                        // and a fresh cachedAt. With no cached payload, the disk is left
                        // untouched.
                        PageCacheStore.loadJson(ProfilePageCachePayload::class.java, key)?.let { old ->
                            PageCacheStore.saveJson(
                                old.copy(notifyDot = newDot, cachedAt = System.currentTimeMillis()),
                                key
                            )
                        }
                    }
                    // 更新内存态数据与菜单角标
                    val newData = (lastData ?: ProfileRepository.loadCachedPage(userId))?.let { ProfilePageData.withNotifyDot(it, newDot) }
                    lastData = newData
                    val platform = ProfileExtrasRepository.getCachedPlatformInfo(userId)
                    val version = platform?.version?.takeIf { it.isNotBlank() } ?: ClientContext.getAppVersion()
                    // Built from the same inputs as refreshMenus except for the freshly fetched
                    // dot. The dot patch therefore redraws only the menus and never rebinds the
                    // page.
                    lastMenuItems = ProfileMenus.createMenus(
                        appVersion = version,
                        notifyDot = newDot,
                        studyAndFeedbackOnly = skipVipCheck || ClientContext.isBlockVipPurchase()
                    )
                    renderMenus(userId)
                }
            }
        }

        // The initial load can start while the dot coroutine above is still running. Both launch
        // in lifecycleScope and both end in renderMenus.
        if (!initialLoaded) {
            loadData(force = false, showNetworkToast = false)
        }
    }

    /**
     * Binds any cached page and cached menus synchronously, then fetches fresh data in a
     * coroutine. With force=true the spinner always shows. showNetworkToast decides whether a
     * failed load gives a toast.
     */
    fun loadData(force: Boolean, showNetworkToast: Boolean) {
        if (!isLoggedIn()) {
            showLoginHint()
            return
        }
        loginHint.visibility = View.GONE
        content.visibility = View.VISIBLE
        loadState.hideError()

        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        ProfileRepository.loadCachedPage(userId)?.let { bindData(it) }
        refreshMenus(userId)
        // For example, on a first load with force=false and a cached page, the spinner stays off
        // and the cached page stays visible while the reload runs quietly. With nothing cached and
        // no earlier load, the spinner shows.
        refresh.isRefreshing = force || (ProfileRepository.loadCachedPage(userId) == null && !initialLoaded)
        lifecycleScope.launch {
            val platform = ProfileExtrasRepository.loadPlatformInfo(userId)
            // The gh id is trimmed and skipped when blank. Otherwise it is passed to the WeChat
            // service.
            platform?.miniProgramGhId?.trim()?.takeIf { it.isNotBlank() }?.let { ghId ->
                ServiceManager.getService(IWeChatService::class.java)?.setMiniProgramGhId(ghId)
            }
            // Updated before the menus are built and before bindData runs, so the VIP row and the
            // avatar's vipKind follow the fresh platform flag.
            skipVipCheck = platform?.skipVipCheck == true
            val eventNotifyDot = NotifyUnreadStore.refresh(true) > 0
            val version = platform?.version?.takeIf { it.isNotBlank() } ?: ClientContext.getAppVersion()
            lastMenuItems = ProfileMenus.createMenus(
                appVersion = version,
                notifyDot = eventNotifyDot,
                studyAndFeedbackOnly = skipVipCheck || ClientContext.isBlockVipPurchase()
            )
            renderMenus(userId)
            // The page is loaded with the unread-dot result fetched just above.
            val page = ProfileRepository.loadPage(userId, eventNotifyDot)
            refresh.isRefreshing = false
            // initialLoaded becomes true after the first load finishes, whether or not a page came
            // back. onResume does not relaunch it after that until the login hint is shown again.
            initialLoaded = true

            if (page == null) {
                // 若已有任何可展示内容（包括缓存），只轻提示；
                // 若完全空白，再显示错误态。
                PullRefreshToast.showToastIfNeeded(this@ProfileActivity, showNetworkToast)
                // A failed fetch shows the error state only when no cached page exists to stay on
                // screen. Otherwise the optional toast is the only signal.
                if (ProfileRepository.loadCachedPage(userId) == null) {
                    loadState.showError(getString(R.string.profile_load_failed))
                }
                return@launch
            }

            // bindData ends by calling renderMenus, so the menus are redrawn again with the new
            // lastData.
            bindData(page)
        }
    }

    /**
     * Uses only cached page and cached platform data and makes no network call. The dot comes from
     * the cached page and is false when nothing is cached.
     */
    private fun refreshMenus(userId: Int) {
        val page = ProfileRepository.loadCachedPage(userId)
        val platform = ProfileExtrasRepository.getCachedPlatformInfo(userId)
        skipVipCheck = platform?.skipVipCheck == true
        val version = platform?.version?.takeIf { it.isNotBlank() } ?: ClientContext.getAppVersion()
        lastMenuItems = ProfileMenus.createMenus(
            appVersion = version,
            notifyDot = page?.notifyDot == true,
            studyAndFeedbackOnly = skipVipCheck || ClientContext.isBlockVipPurchase()
        )
        renderMenus(userId)
    }

    /**
     * Stores the page, updates the VIP baseline, fills the text views, binds the avatar, and may
     * start a background signing job. It ends by redrawing the menus.
     */
    internal fun bindData(data: ProfilePageData) {
        lastData = data
        val profile = data.profile

        currentVipLevel = profile.vipLevel
        val newLevel = profile.vipLevel
        if (!vipLevelBaselineSet) {
            lastVipLevel = newLevel
            vipLevelBaselineSet = true
        } else {
            // For example, with a baseline of 0, a later bind at level 2 tracks the event once and
            // moves the baseline to 2. A lower level only moves the baseline and tracks nothing.
            if (newLevel > lastVipLevel) {
                // set/renew VIP：轻埋点即可
                AnalyticsTracker.trackEvent("vip_purchase_success", mapOf("source" to "miniprogram", "plan_id" to ""))
            }
            lastVipLevel = newLevel
        }

        val nickname = profile.nickName.takeIf { it.isNotBlank() } ?: getString(R.string.profile_default_nickname)
        tvNickname.text = nickname

        val appId = profile.appId
        val idInApp = profile.userId
        // When appId is zero or negative, 30001 is shown in its place. For example, appId 0 and
        // userId 123 give "30001-123".
        val displayAppId = if (appId > 0) appId else 30001
        val idText = "$displayAppId-$idInApp"
        copyIdText = idText
        tvUserId.text = "ID: $idText"

        // When summary is present its values win, and the profile fields are used only as
        // fallbacks.
        val word = data.summary?.totalWordsLearned ?: profile.totalWordsLearned
        val streak = data.summary?.streakDays ?: profile.streakDays
        val rate = profile.correctRate
        // The rate is a fraction, and the percentage is truncated. For example, 0.876 gives "87%",
        // and any value of zero or below gives "0%".
        val rateText = if (rate > 0.0) "${(rate * 100).toInt()}%" else "0%"
        tvStatsWords.text = NumberFormatUtils.formatNumber(word)
        tvStatsStreak.text = NumberFormatUtils.formatNumber(streak)
        tvStatsRate.text = rateText

        val vipViewSafe = VipUiMapper.toVipView(profile)

        // 优先复用已缓存的签名头像地址。
        // 没有就先用裸 URL，随后在后台异步签名并更新。
        val avatarSignedUrl = data.avatarSignedUrl?.takeIf { CosSigner.isSignValid(it) }
        val initialAvatarUrl = profile.avatarUrl
        // 绑定头像
        ProfileAvatarBinder.bind(profileAvatarRoot, nickname, initialAvatarUrl, avatarSignedUrl, vipKind = if (skipVipCheck) "" else vipViewSafe.vipKind)

        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0

        // 异步获取签名头像 URL
        if (!profile.avatarUrl.isNullOrBlank() && avatarSignedUrl == null) {
            lifecycleScope.launch {
                val fetchedUrl = CosSigner.signOrReuse(profile.avatarUrl, data.avatarSignedUrl)
                if (fetchedUrl != null) {
                    // 只有在 profile 没变化时才更新UI
                    val currentProfile = lastData?.profile
                    // The check compares the avatar URL in lastData when signing finishes. If a
                    // later bindData changed the avatar meanwhile, the stale result is dropped.
                    // The nickname used is the one captured at the start of this bind.
                    if (currentProfile?.avatarUrl == profile.avatarUrl) {
                        // 签名URL获取成功后重新绑定
                        ProfileAvatarBinder.bind(profileAvatarRoot, nickname, profile.avatarUrl, fetchedUrl, vipKind = if (skipVipCheck) "" else vipViewSafe.vipKind)
                    }
                }
            }
        }
        renderMenus(userId)
    }

    /**
     * Rebuilds every row in menuContainer: an optional VIP row first, then one row per item in
     * lastMenuItems.
     */
    private fun renderMenus(userId: Int) {
        // When skipVipCheck is true, profile and vipViewSafe are both null.
        val profile = if (skipVipCheck) null else (lastData?.profile ?: ProfileRepository.loadCachedPage(userId)?.profile)
        val vipViewSafe = profile?.let { VipUiMapper.toVipView(it) }
        // For example, when purchase is blocked and VIP is inactive there is no row. When purchase
        // is blocked but VIP is active, the row stays.
        val showVipRow = !skipVipCheck && (!ClientContext.isBlockVipPurchase() || (vipViewSafe?.vipActive == true))
        val vipBanner = if (showVipRow) {
            ProfileVipRow(
                icon = if (vipViewSafe?.vipKind == "svip") "💎" else "👑",
                title = vipViewSafe?.vipCenterTitle ?: getString(R.string.profile_vip_entry),
                right = vipViewSafe?.vipCenterRight ?: ""
            )
        } else null
        val items = lastMenuItems

        // Clearing first makes repeated calls from onResume, loadData and bindData safe from
        // duplicate rows.
        menuContainer.removeAllViews()
        val inflater = LayoutInflater.from(menuContainer.context)
        fun addRow(menuId: String, icon: String, title: String, subtitle: String, isShowDot: Boolean, isLast: Boolean, onClick: () -> Unit) {
            val row = inflater.inflate(R.layout.item_profile_menu_row, menuContainer, false)
            val tvIcon = row.findViewById<TextView>(R.id.tvMenuIcon)
            val tvTitle = row.findViewById<TextView>(R.id.tvMenuTitle)
            val tvSubtitle = row.findViewById<TextView>(R.id.tvMenuSubtitle)
            val dot = row.findViewById<View>(R.id.vDot)
            val divider = row.findViewById<View>(R.id.vDivider)

            tvIcon.text = icon
            tvIcon.setBackgroundResource(
                when (menuId) {
                    "payHistory" -> R.drawable.bg_profile_icon_circle_about
                    "notify" -> R.drawable.bg_profile_icon_circle_notify
                    "report" -> R.drawable.bg_profile_icon_circle_report
                    "feedback" -> R.drawable.bg_profile_icon_circle_feedback
                    "about" -> R.drawable.bg_profile_icon_circle_about
                    "settings" -> R.drawable.bg_profile_icon_circle_settings
                    else -> R.drawable.bg_profile_icon_circle_default
                }
            )
            tvTitle.text = title
            if (subtitle.isNotBlank()) {
                tvSubtitle.visibility = View.VISIBLE
                tvSubtitle.text = subtitle
                tvSubtitle.setTextColor(ContextCompat.getColor(row.context, R.color.ui_text_tertiary))
            } else {
                tvSubtitle.visibility = View.GONE
            }
            dot.visibility = if (isShowDot) View.VISIBLE else View.GONE
            divider.visibility = if (isLast) View.GONE else View.VISIBLE
            // Converts dp to pixels with truncation. For example, at density 2.75, 12 dp becomes
            // 33 px and 20 dp becomes 55 px.
            val bottomDp = if (isLast) 20 else 12
            row.setPadding(0, 0, 0, (bottomDp * row.resources.displayMetrics.density).toInt())
            row.setOnClickListener { onClick() }
            menuContainer.addView(row)
        }

        // VIP 菜单放在最前面
        if (vipBanner != null) {
            val inflater = LayoutInflater.from(menuContainer.context)
            val row = inflater.inflate(R.layout.item_profile_menu_row, menuContainer, false)
            // The VIP row hides its divider only when no menu items follow it.
            val isLast = items.isEmpty() // VIP 行后面没有其他 items 时才标记为 last
            val tvIcon = row.findViewById<TextView>(R.id.tvMenuIcon)
            val tvTitle = row.findViewById<TextView>(R.id.tvMenuTitle)
            val tvSubtitle = row.findViewById<TextView>(R.id.tvMenuSubtitle)
            val dot = row.findViewById<View>(R.id.vDot)
            val divider = row.findViewById<View>(R.id.vDivider)

            tvIcon.text = vipBanner.icon
            tvIcon.setBackgroundResource(R.drawable.bg_profile_icon_circle_vip)
            tvTitle.text = vipBanner.title
            if (vipBanner.right.isNotBlank()) {
                tvSubtitle.visibility = View.VISIBLE
                tvSubtitle.text = vipBanner.right
                tvSubtitle.setTextColor(ContextCompat.getColor(row.context, R.color.ui_accent_primary))
            } else {
                tvSubtitle.visibility = View.GONE
            }
            dot.visibility = View.GONE
            divider.visibility = if (isLast) View.GONE else View.VISIBLE
            row.setPadding(0, 0, 0, (12 * row.resources.displayMetrics.density).toInt())
            row.setOnClickListener {
                openVipModal()
            }
            menuContainer.addView(row)
        }

        items.forEachIndexed { index, it ->
            val isLast = index == items.lastIndex
            addRow(it.id, it.icon, it.title, it.subtitle, it.showDot, isLast) {
                val id = it.id
                AnalyticsTracker.trackEvent("profile_menu_click", mapOf("menu_id" to id))
                // Login is checked again at click time. "about" is the only id allowed through
                // while logged out.
                if (!isLoggedIn() && id != "about") {
                    showLoginHint()
                    return@addRow
                }
                when (id) {
                    "notify" -> {
                        startActivity(Intent(this, ProfilePanelActivity::class.java).putExtra("mode", "notify"))
                    }
                    "settings" -> ProfilePanelBottomSheet.show(this, "settings")
                    "payHistory" -> startActivity(Intent(this, PayHistoryActivity::class.java))
                    "about" -> {
                        AboutPlatformDialog().show(supportFragmentManager, "AboutPlatformDialog")
                        // 检查更新
                        AppUpdateChecker.checkAndPrompt(this@ProfileActivity, throttled = false)
                    }
                    "feedback" -> ProfilePanelBottomSheet.show(this, id)
                    "report" -> ProfilePanelBottomSheet.show(this, id)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Requires a login. It returns after tracking the open event if no page has been bound yet,
     * because lastData supplies the sheet's current values.
     */
    fun openEditProfile() {
        if (!isLoggedIn()) {
            showLoginHint()
            return
        }
        AnalyticsTracker.trackEvent("profile_edit_open", emptyMap())
        val data = lastData ?: return
        val currentNickname = data.profile.nickName
        val currentAvatarUrl = data.profile.avatarUrl
        val avatarSigned = data.avatarSignedUrl
        EditProfileSheet().apply {
            // The saved profile (nickname and avatar) and its signed URL go into the page cache,
            // and the page is bound again from it.
            onSaved = ProfileCacheWriter(this@ProfileActivity)
            // Passes the current nickname, avatar URL and signed URL. Any of these values may be
            // null.
            arguments = Bundle().apply {
                putString("nick", currentNickname)
                putString("avatar", currentAvatarUrl)
                putString("avatarSigned", avatarSigned)
            }
        }.show(supportFragmentManager, "edit_profile")
    }

    /**
     * The checks run in this order: the skip flag, then login, then blocked purchase, which gives
     * a toast, then the VIP service.
     */
    fun openVipModal() {
        // 跳过会员检查时不弹出购买入口
        if (skipVipCheck) {
            return
        }
        if (!isLoggedIn()) {
            showLoginHint()
            return
        }
        if (ClientContext.isBlockVipPurchase()) {
            // 已是会员仍保持可见，仅提示原因；未开通会员点击则提示不支持
            val profile = lastData?.profile ?: ServiceManager.getService(IUserService::class.java)?.let { ProfileRepository.loadCachedPage(it.userId)?.profile }
            val isVip = profile?.let { VipUiMapper.toVipView(it).vipActive } == true
            ToastUtils.showToast(this, if (isVip) "您已是会员" else "App会员暂不支持购买")
            return
        }
        // Returns silently when no IVipService is registered.
        val vipService = ServiceManager.getService(IVipService::class.java) ?: return
        vipService.showVipPurchase(this, currentVipLevel, null)
    }

    private fun copyIdToClipboard() {
        // The return inside ifBlank leaves the whole function, so nothing is copied and no toast
        // shows before the first bind.
        val id = copyIdText.ifBlank { return }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("userId", id))
        ToastUtils.showToast(this@ProfileActivity, getString(R.string.profile_toast_id_copied))
    }

    /**
     * Resets initialLoaded and the spinner so the next onResume after logging in performs a fresh
     * load.
     */
    private fun showLoginHint() {
        initialLoaded = false
        refresh.isRefreshing = false
        loadState.hideError()
        loginHint.visibility = View.VISIBLE
        content.visibility = View.GONE
    }

    companion object {
        /**
         * Returns false when the user service is not registered.
         */
        private fun isLoggedIn(): Boolean {
            val svc = ServiceManager.getService(IUserService::class.java)
            return svc != null && svc.isLoggedIn
        }
    }
}
