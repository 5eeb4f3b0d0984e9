/*
 * Runs the buddy page, which shows a summary of the user and a list with a sent tab and a received
 * tab, built from BuddyRepository data. The activity shares three fields: pageData, currentTab and
 * claimInProgress. onResume first claims any inviter id saved in PropertyStorage and then calls
 * loadData, which shows the cached page before replacing it with fresh data. The adapter's
 * handlers call back into setCurrentTabAndReload, onAction and shareBuddyCard, and every
 * successful change triggers a full reload.
 */
package com.velnonex.smartdict.buddy

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.appbar.MaterialToolbar
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.ui.SubPageOverlayBinder
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.CosImageGlideUrl
import com.velnonex.smartdict.baselib.util.PullRefreshToast
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.ViewShareCapture
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

class BuddyActivity : AppCompatActivity() {
    companion object {
        /**
         * These tab values are passed to the adapter and also written into the share link's tab
         * parameter.
         */
        const val TAB_SENT = "sent"
        const val TAB_RECEIVED = "received"
        private const val EXTRA_TAB = "tab"
    }

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var overlay: SubPageOverlayBinder
    /**
     * This is built while the activity is constructed, with handlers that hold this activity.
     * refreshList is the only place that feeds it data.
     */
    private val adapter = BuddyPageAdapter(
        BuddyPreviewClickHandler(this, 1),
        BuddyPreviewClickHandler(this, 0),
        BuddyActionHandler(this),
    )
    /**
     * Stays null until the cache or the network returns a page. Whether it is null decides between
     * the full-screen loading state and the swipe indicator, and whether a failure shows the error
     * panel.
     */
    private var pageData: BuddyRepository.PageData? = null
    private var currentTab = TAB_SENT
    /**
     * Stops onResume from reading or starting another claim while one is still running.
     * claimPendingInvite clears it.
     */
    private var claimInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buddy)
        // With no tab extra, the page opens on the sent tab.
        currentTab = intent.getStringExtra(EXTRA_TAB) ?: TAB_SENT

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        refresh = findViewById(R.id.refresh)
        list = findViewById(R.id.list)

        overlay = SubPageOverlayBinder(
            panelError = findViewById(R.id.errorAction),
            tvError = findViewById(R.id.errorText),
            progressLoading = findViewById(R.id.loadingState),
            contentViews = listOf(refresh),
            onRetry = { loadData(false) },
        )

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        refresh.setOnRefreshListener { loadData(true) }
    }

    override fun onResume() {
        super.onResume()
        if (!claimInProgress) {
            // A pending inviter id is consumed once; it is put back if the user is not logged in yet.
            val inviter = PropertyStorage.getInt("buddy_pending_inviter_user_id")
            if (inviter > 0) PropertyStorage.remove("buddy_pending_inviter_user_id")
            if (inviter > 0) {
                val user = ServiceManager.getService(IUserService::class.java)
                if (user != null && user.isLoggedIn) {
                    // An inviter id equal to the user's own id was already removed above, so it is
                    // dropped without a claim.
                    if (inviter != user.userId) {
                        claimInProgress = true
                        lifecycleScope.launch { claimPendingInvite(inviter) }
                    }
                } else {
                    PropertyStorage.putInt(inviter, "buddy_pending_inviter_user_id")
                }
            }
        }
        // This runs even while a claim is in flight. The claim reloads again once it finishes.
        loadData(false)
    }

    fun loadData(userPullRefresh: Boolean) {
        // The cache is read only when nothing is held in memory, so it is shown at most once per
        // activity instance.
        pageData ?: run { BuddyRepository.loadCachedPage()?.also { cached ->
            pageData = cached
            overlay.showContent()
            refreshList()
            lifecycleScope.launch {
                val signed = BuddyRepository.refreshAvatarSignatures(cached)
                // The identity check stops the re-signed cached page from overwriting network data
                // that arrived in the meantime.
                if (pageData === cached) { pageData = signed; refreshList() }
            }
        } }
        // The full-screen spinner appears only when nothing can be shown yet. Otherwise the swipe
        // indicator is used.
        if (pageData == null) overlay.showLoading() else refresh.isRefreshing = true
        lifecycleScope.launch {
            val data = BuddyRepository.loadPageData()
            refresh.isRefreshing = false
            // On failure the current page is kept. For example, with a cached page on screen and
            // no network, the content stays, a toast may appear, and no error panel is shown.
            if (data == null) {
                PullRefreshToast.showToastIfNeeded(this@BuddyActivity, userPullRefresh)
                if (pageData == null) overlay.showError(getString(R.string.common_load_failed))
                return@launch
            }
            pageData = data
            overlay.showContent()
            refreshList()
        }
    }

    private fun refreshList() {
        // Before any data exists this does nothing, but a tab set earlier is still honoured when
        // the data arrives.
        val data = pageData ?: return
        adapter.submit(data.me, currentTab, data.pendingCount, data.sent, data.received)
    }

    fun setCurrentTabAndReload(tab: String) {
        // Selecting the current tab does nothing. A new tab is drawn again from pageData without
        // any network request.
        if (tab == currentTab) return
        currentTab = tab
        refreshList()
    }

    private suspend fun claimPendingInvite(inviterUserId: Int) {
        val result = BuddyRepository.inviteFromShare(inviterUserId)
        // The flag is cleared and the received tab is chosen whatever the outcome. The toast
        // appears only for a non-null result.
        claimInProgress = false
        currentTab = TAB_RECEIVED
        result?.also { ToastUtils.showToast(this, getString(R.string.buddy_link_bound)) }
        loadData(false)
    }

    fun onAction(action: String, id: Int) {
        lifecycleScope.launch {
            // An unknown action counts as a failure and shows the failure toast. A successful
            // action reloads the whole page.
            val ok = when (action) {
                "accept" -> BuddyRepository.accept(id)
                "decline" -> BuddyRepository.decline(id)
                "cancel" -> BuddyRepository.cancel(id)
                else -> false
            }
            if (ok) loadData(false) else ToastUtils.showToast(this@BuddyActivity, getString(R.string.common_load_failed))
        }
    }

    suspend fun shareBuddyCard(previewView: View) {
        // The avatar is loaded before capture so that the JPEG includes it.
        ensureShareAvatar(previewView)
        val jpeg = ViewShareCapture.captureViewAsJpeg(previewView)
        val streak = pageData?.me?.streak ?: 0
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        // A missing user service or a user id of 0 or less ends the share with a toast.
        if (userId <= 0) {
            ToastUtils.showToast(this, getString(R.string.buddy_link_unavailable))
            return
        }
        val authority = if (ClientContext.isp.equals("CN", ignoreCase = true)) "share-cn.example" else "share.example"
        val link = Uri.Builder().scheme("https").authority(authority)
            .appendPath("buddies")
            .appendQueryParameter("tab", TAB_RECEIVED)
            .appendQueryParameter("inviterUserId", userId.toString())
            .build()
            .toString()
        // The mini-program path carries the same two parameters as the web link.
        val mp = "pages/buddies/buddies?tab=$TAB_RECEIVED&inviterUserId=$userId"
        val title = getString(R.string.buddy_share_title, streak)
        val wechat = ServiceManager.getService(IWeChatService::class.java)
        // The checks short-circuit, so shareMiniProgram is called only when the service exists and
        // is installed and available. If any check fails or the share returns false, the link is
        // sent as plain text through a chooser.
        if (wechat == null || !wechat.isInstalled || !wechat.isApiAvailable || !wechat.shareMiniProgram(title, "", mp, link, jpeg)) {
            val message = getString(R.string.buddy_share_web_fallback_body, link)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.buddy_share_web_fallback_subject))
                putExtra(Intent.EXTRA_TEXT, message)
            }, getString(R.string.buddy_share_card)))
        }
    }

    private suspend fun ensureShareAvatar(rootView: View) {
        val me = pageData?.me ?: return
        val avatarUrl = me.avatarUrl.trim()
        val signedUrl = me.avatarSignedUrl?.takeIf(CosSigner::isSignValid)
        // Nothing is loaded unless a raw URL exists and the signed URL passes
        // CosSigner.isSignValid.
        if (avatarUrl.isBlank() || signedUrl.isNullOrBlank()) return
        val avatarContainer = rootView.findViewById<View>(R.id.shareAvatarContainer) ?: return
        val avatarView = avatarContainer.findViewById<ImageView>(R.id.shareAvatar) ?: return
        val hintView = avatarContainer.findViewById<TextView>(R.id.shareAvatarHint)
        // Before layout the width is 0, so 60dp is used instead, for example 180 px at density
        // 3.0.
        val targetSize = avatarView.width.takeIf { it > 0 } ?: (60 * resources.displayMetrics.density).toInt()
        // The circle-cropped avatar is loaded off the main thread before the card is captured.
        val bitmap = withContext(Dispatchers.IO) {
            val rawUrl = avatarUrl.trim()
            val signed = signedUrl.trim()
            if (rawUrl.isBlank() || signed.isBlank()) return@withContext null
            // Keeps the requested size at one pixel or more.
            val size = max(1, targetSize)
            // Any load error yields null, which leaves the view unchanged.
            runCatching {
                Glide.with(applicationContext)
                    .asBitmap()
                    .load(CosImageGlideUrl(signed, rawUrl))
                    .signature(ObjectKey(CosImageGlideUrl.stableKeyOf(rawUrl)))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .circleCrop()
                    .disallowHardwareConfig()
                    .submit(size, size)
                    .get()
            }.getOrNull()
        }
        // If loading failed, the hint stays visible and the avatar view is not changed.
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap)
            avatarView.visibility = View.VISIBLE
            hintView?.visibility = View.GONE
        }
    }
}
