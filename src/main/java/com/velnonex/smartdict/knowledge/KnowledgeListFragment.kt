package com.velnonex.smartdict.knowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.analytics.trackAnalyticsPage
import com.velnonex.smartdict.baselib.ui.TabLoadStateBinder
import com.velnonex.smartdict.baselib.util.ArticleReadBus
import com.velnonex.smartdict.baselib.util.FragmentLoadJob
import com.velnonex.smartdict.baselib.util.PullRefreshToast
import com.velnonex.smartdict.book.BookRefreshRunnable
import com.velnonex.smartdict.network.model.ArticleFeaturedDto
import com.velnonex.smartdict.network.model.ArticleListRespDto

/**
 * Knowledge tab: the featured article, the unread and read sections, paging with its footer, the
 * empty state and pull-to-refresh. Page 1 comes from the per-user cache first; articles read in the
 * meantime (ArticleReadBus) move to the read section when the tab comes back.
 */
class KnowledgeListFragment : Fragment() {

    private val adapter = KnowledgeListAdapter(
        onFeaturedClick = { openArticleDetail(it.id) },
        onCardClick = { openArticleDetail(it.id) },
    )

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var tabLoad: TabLoadStateBinder
    private val loadJob: FragmentLoadJob by lazy { FragmentLoadJob(this) }

    /** All pages loaded so far, merged: the featured article from page 1, the lists in page order. */
    private var data: ArticleListRespDto? = null
    private var loadingMore = false
    private var initialLoaded = false
    private var boundUserId = 0

    /**
     * One instance, so removeStateCallback gets what addStateCallback registered. The change is
     * posted on the view and lands in onLoginStateChanged (BookRefreshRunnable, action 2).
     */
    private val loginCb: (Boolean) -> Unit = { loggedIn -> view?.post(BookRefreshRunnable(loggedIn, this, 2)) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_knowledge_list, container, false)
        refresh = view.findViewById(R.id.knowledge_refresh)
        list = view.findViewById(R.id.knowledge_list)
        val layoutManager = LinearLayoutManager(requireContext())
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for once the footer comes into view.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    loadPage(false, false)
                }
            }
        })
        tabLoad = TabLoadStateBinder(view, refresh) { loadPage(true, false) }
        refresh.setOnRefreshListener { loadPage(true, false) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackAnalyticsPage("page_main_knowledge")
    }

    override fun onResume() {
        super.onResume()
        val user = ServiceManager.getService(IUserService::class.java)
        user?.addStateCallback(loginCb)
        val uid = user?.userId ?: 0
        when {
            uid != boundUserId || !initialLoaded -> {
                boundUserId = uid
                loadPage(true, true)
            }
            else -> data?.let { render(applyReadIds(it)) }
        }
    }

    override fun onPause() {
        ServiceManager.getService(IUserService::class.java)?.removeStateCallback(loginCb)
        super.onPause()
    }

    fun openArticleDetail(articleId: Int) {
        AnalyticsTracker.trackEvent("knowledge_item_click", mapOf("article_id" to articleId.toString()))
        startActivity(KnowledgeDetailActivity.newIntent(articleId, requireContext()))
    }

    /**
     * refresh: start again from page 1 (a pull, a retry, a user change); otherwise the next page.
     * initial: the tab's first load for this user, which binds the cached page 1 first and gives no
     * pull feedback.
     */
    fun loadPage(refresh: Boolean, initial: Boolean) {
        val current = data
        if (!refresh && (loadingMore || current == null || !current.hasMore)) return
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        boundUserId = userId
        val page = if (refresh) 1 else current!!.page + 1
        loadingMore = !refresh
        if (refresh) {
            this.refresh.isRefreshing = true
            tabLoad.hideError()
        }
        loadJob.launch { token ->
            if (refresh && initial) {
                ArticleRepository.readCachedList(userId, 1)?.let { cached ->
                    if (loadJob.isCurrent(token)) showData(cached)
                }
            }
            val result = ArticleRepository.fetchList(page, userId)
            if (!loadJob.isCurrent(token)) return@launch
            this.refresh.isRefreshing = false
            loadingMore = false
            initialLoaded = true
            if (result == null) {
                if (refresh) PullRefreshToast.showRefreshFeedback(this, !initial, data != null, tabLoad)
                return@launch
            }
            val merged = if (refresh || current == null) result else ArticleListRespDto.copyWith(
                result,
                current.featured,
                current.unreadList + result.unreadList,
                current.readList + result.readList,
            )
            showData(merged)
        }
    }

    private fun showData(list: ArticleListRespDto) {
        tabLoad.hideError()
        val merged = applyReadIds(list)
        data = merged
        render(merged)
    }

    /** Articles read since the last look leave the unread section for the top of the read one. */
    private fun applyReadIds(list: ArticleListRespDto): ArticleListRespDto {
        val readIds = ArticleReadBus.drainReadIds()
        if (readIds.isEmpty()) return list
        val (nowRead, unread) = list.unreadList.partition { it.id in readIds }
        val featured = list.featured?.let { if (it.id in readIds) ArticleFeaturedDto.markRead(it) else it }
        val moved = ArticleListRespDto.copyWith(list, featured, unread, nowRead.map { it.copyAsRead() } + list.readList)
        data = moved
        return moved
    }

    private fun render(list: ArticleListRespDto) {
        val ctx = requireContext()
        val entries = ArrayList<KnowledgeListAdapter.Entry>()
        list.featured?.takeIf { it.id > 0 }?.let { entries.add(KnowledgeListAdapter.Entry.Featured(it)) }
        if (list.unreadList.isNotEmpty()) {
            entries.add(KnowledgeListAdapter.Entry.Section(getString(R.string.knowledge_section_unread), accent = true))
            list.unreadList.forEach { entries.add(KnowledgeListAdapter.Entry.Card(ArticleUiMapper.toCardUi(ctx, it), read = false)) }
        }
        if (list.readList.isNotEmpty()) {
            entries.add(KnowledgeListAdapter.Entry.Section(getString(R.string.knowledge_section_read)))
            list.readList.forEach { entries.add(KnowledgeListAdapter.Entry.Card(ArticleUiMapper.toCardUi(ctx, it), read = true)) }
        }
        if (entries.isEmpty()) {
            entries.add(KnowledgeListAdapter.Entry.Empty)
        } else {
            val kind = if (list.hasMore) KnowledgeListAdapter.FooterKind.LOADING else KnowledgeListAdapter.FooterKind.NO_MORE
            entries.add(KnowledgeListAdapter.Entry.Footer(kind))
        }
        adapter.submitList(entries)
    }

    companion object {
        /** A login or logout reloads the tab from page 1 for the user now signed in. */
        @JvmStatic
        fun onLoginStateChanged(loggedIn: Boolean, f: KnowledgeListFragment) {
            if (f.view == null) return
            f.data = null
            f.initialLoaded = false
            f.loadPage(true, true)
        }
    }
}
