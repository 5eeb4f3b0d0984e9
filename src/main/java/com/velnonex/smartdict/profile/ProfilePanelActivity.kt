/*
 * Shows a notifications screen. onCreate wires the toolbar and its mark-all-read action, then
 * showNotify inflates a list page into the content frame and calls reloadNotifications.
 * reloadNotifications loads items in lifecycleScope and moves the SubPageListBinder through
 * loading, error, empty or list states. NotificationAdapter holds the items and a single expanded
 * id, and passes each newly expanded item to the callback the activity supplies. Single and bulk
 * read calls change local state only after the repository reports success: they update the
 * adapter, adjust the cached count in NotifyUnreadStore and mark the dot dirty through
 * ProfileNotifyReadBus.
 */
package com.velnonex.smartdict.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ui.SubPageListBinder
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.NotifyUnreadStore
import com.velnonex.smartdict.network.model.NotificationItemDto
import kotlinx.coroutines.launch
import java.util.Locale

class ProfilePanelActivity : AppCompatActivity() {
    companion object {
        const val MODE_NOTIFY = "notify"
    }

    // ─── 消息通知视图 ──────────────────────────────────────────────────
    private var notificationAdapter: NotificationAdapter? = null
    private lateinit var notifyListBinder: SubPageListBinder
    private lateinit var toolbar: com.google.android.material.appbar.MaterialToolbar
    private lateinit var content: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_panel)

        // ─── Toolbar ──────────────────────────────────────────────────
        toolbar = findViewById(R.id.toolbar_profile_panel)
        toolbar.title = "消息通知"
        toolbar.setNavigationOnClickListener { finish() }

        // 消息页：右上角「全部已读」
        toolbar.inflateMenu(R.menu.menu_profile_panel)
        // 给「全部已读」的 actionView 里的按钮接点击
        toolbar.post {
            // Posted so the lookup runs after the inflated menu and its action view exist. The
            // button inside the action view gets its own listener, because taps on a custom action
            // view go to that view, not to the menu item listener below.
            toolbar.menu.findItem(R.id.action_mark_all_read)?.actionView
                ?.findViewById<View>(R.id.btn_mark_all_read)
                ?.setOnClickListener { markAllNotificationsFromToolbar() }
        }
        // Covers selection of the menu item itself. Both paths end in the same method.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_mark_all_read) {
                markAllNotificationsFromToolbar()
                true
            } else false
        }

        // Must be assigned before showNotify, which inflates into this frame.
        content = findViewById(R.id.content_profile_panel)
        showNotify()
    }


    fun showNotify() {
        // With attachToRoot true, the page is added to content and the returned view is content
        // itself. The lookups below therefore search inside the frame.
        val listView = LayoutInflater.from(this).inflate(R.layout.partial_profile_list_page, content, true)
        val rv = listView.findViewById<RecyclerView>(R.id.rv_profile_list)
        val emptyView: TextView = listView.findViewById(R.id.tv_profile_list_empty)
        rv.layoutManager = LinearLayoutManager(this)
        // Only unread rows with an id go on to markNotificationRead (ProfileLambda kind 0).
        val adapter = NotificationAdapter(emptyList()) { item -> ProfileLambda(this, 0).invoke(item) }
        rv.adapter = adapter
        notificationAdapter = adapter

        // The lambda lets the binder trigger another load of the list.
        notifyListBinder = SubPageListBinder(listView, rv, emptyView, emptyList(), { reloadNotifications() })
        reloadNotifications()
    }

    /** An expanded unread notification: marked read on the server, then the row, the cached count and the dot. */
    internal suspend fun markNotificationRead(item: NotificationItemDto) {
        // On failure the row and the cached count stay unchanged.
        val success = ProfileExtrasRepository.markNotificationRead(item.id)
        if (success) {
            notificationAdapter?.markItemRead(item.id)
            // 把缓存计数 -1
            NotifyUnreadStore.setCachedCount((NotifyUnreadStore.getCachedCount() - 1).coerceAtLeast(0))
            ProfileNotifyReadBus.markDotDirty()
        }
    }

    fun reloadNotifications() {
        // Returns before showLoading when showNotify has not created the adapter.
        val adapter = notificationAdapter ?: return
        notifyListBinder.showLoading()
        lifecycleScope.launch {
            val items = ProfileExtrasRepository.loadNotifications()
            // Null marks a failed load and shows the error text. An empty list is a success and
            // shows the empty state instead.
            if (items == null) {
                notifyListBinder.showError(getString(R.string.profile_error_notifications))
                return@launch
            }
            if (items.isEmpty()) {
                notifyListBinder.showEmpty()
                return@launch
            }
            // The list view is shown first and then filled. setItems also expands the first row
            // and reports it to the callback.
            notifyListBinder.showList()
            adapter.setItems(items)
        }
    }

    /** 全部已读：调后端批量标已读 → 本地 adapter 全部标已读 → 计数归 0 → Toast */
    fun markAllNotificationsFromToolbar() {
        lifecycleScope.launch {
            // Nothing local changes until the server confirms. On failure only the failure toast
            // appears.
            val ok = ProfileExtrasRepository.markAllNotificationsRead()
            if (ok) {
                notificationAdapter?.markAllRead()
                // Set to 0 rather than decremented, since every notification is now read.
                NotifyUnreadStore.setCachedCount(0)
                ProfileNotifyReadBus.markDotDirty()
                ToastUtils.showToast(this@ProfilePanelActivity, getString(R.string.profile_action_mark_all_read_done))
            } else {
                ToastUtils.showToast(this@ProfilePanelActivity, getString(R.string.profile_action_mark_all_read_failed))
            }
        }
    }

    /**
     * Rows report taps by notification id, not by position, so toggle finds the item by id. The
     * item list is replaced as a whole on each change rather than edited in place.
     */
    class NotificationAdapter(
        private var items: List<NotificationItemDto>,
        private val onToggleExpand: (NotificationItemDto) -> Unit
    ) : RecyclerView.Adapter<NotificationAdapter.VH>() {
        /** 展开的那条 id；最多只有一条处于展开状态 */
        private var expandedId: Int = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_profile_notification, parent, false)
            return VH(view) { clickedId -> toggle(clickedId) }
        }

        private fun toggle(clickedId: Int) {
            // An id not in the current list is ignored.
            val item = items.firstOrNull { it.id == clickedId } ?: return
            // Tapping the expanded row collapses it (expandedId returns to -1), and tapping
            // another row moves the expansion to that row. Only expansion calls onToggleExpand.
            // Example: with expandedId 5, a tap on 5 sets -1 with no callback, and a tap on 7 sets
            // 7 and reports item 7.
            val expand = expandedId != clickedId
            expandedId = if (expand) clickedId else -1
            if (expand) {
                onToggleExpand(item)
            }
            // 整个列表刷新一次
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            // Expansion is decided at bind time from expandedId, so any refresh redraws the old
            // and the new expanded rows.
            holder.bind(items[position], items[position].id == expandedId)
        }

        /** 全部已读：把所有 item 标为已读并刷新。 */
        fun markAllRead() {
            // Replaces the list with copies; the adapter keeps no mutable rows.
            items = items.map { it.copy(isRead = true) }
            notifyDataSetChanged()
        }

        /** 单条展开触发调用：标记这条已读并刷新 item。 */
        fun markItemRead(id: Int) {
            items = items.map { if (it.id == id) it.copy(isRead = true) else it }
            // The index is looked up after the map. Order is unchanged, so it is the row's
            // position, and an absent id gives -1 and no refresh.
            val pos = items.indexOfFirst { it.id == id }
            if (pos >= 0) notifyItemChanged(pos)
        }

        /**
         * Resets expansion to the first item's id, or -1 when the list is empty. This runs on
         * every reload, not only the first load.
         */
        fun setItems(newItems: List<NotificationItemDto>) {
            items = newItems
            // 默认让第一条展开
            expandedId = newItems.firstOrNull()?.id ?: -1
            // The row opened this way is reported like a tapped one, so it is marked read too.
            newItems.firstOrNull()?.let(onToggleExpand)
            notifyDataSetChanged()
        }

        companion object {
            /** Toggles the row at [position], as a tap on it does. */
            @JvmStatic
            fun toggleExpand(adapter: NotificationAdapter, position: Int?) {
                // A null or out-of-range position does nothing. Otherwise the row goes through the
                // same id-based toggle as a tap.
                adapter.items.getOrNull(position ?: return)?.let { adapter.toggle(it.id) }
            }
        }

        class VH(
            itemView: View,
            onToggle: (Int) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            private val vUnread: View = itemView.findViewById(R.id.v_notify_unread_dot)
            private val tvIcon: TextView = itemView.findViewById(R.id.tv_notify_type_icon)
            private val tvTitle: TextView = itemView.findViewById(R.id.tv_notify_title)
            private val tvMeta: TextView = itemView.findViewById(R.id.tv_notify_meta)
            private val ivChevron: ImageView = itemView.findViewById(R.id.iv_notify_chevron)
            private val detailPanel: LinearLayout = itemView.findViewById(R.id.ll_notify_detail)
            private val tvDetail: TextView = itemView.findViewById(R.id.tv_notify_content)

            /**
             * Stays -1 until the first bind. Rows whose id is 0 or below never report taps, so
             * they cannot be expanded by touch.
             */
            private var boundId: Int = -1

            companion object {
                /** A tap on the row: reported only once bind has set an id above 0. */
                @JvmStatic
                fun onItemClick(vh: VH, onToggle: (Any?) -> Unit) {
                    if (vh.boundId > 0) onToggle(vh.boundId)
                }
            }

            init {
                itemView.setOnClickListener { if (boundId > 0) onToggle(boundId) }
            }

            fun bind(item: NotificationItemDto, expanded: Boolean) {
                // Rewritten on every bind because a holder is reused for different rows.
                boundId = item.id
                val ctx = itemView.context

                // ── Icon + 底色 ───────────────────────────────────────
                val iconChar = PanelUiHelper.getNotifyIcon(item.type, item.title)
                tvIcon.setText(iconChar)
                val iconBgRes = PanelUiHelper.getNotifyIconBg(item.type, item.title)
                tvIcon.setBackgroundResource(iconBgRes)

                // ── 未读点 + 标题颜色（已读淡掉）──────
                tvTitle.setText(item.title)
                tvDetail.setText(item.content)
                val isRead = item.isRead
                vUnread.setVisibility(if (isRead) View.INVISIBLE else View.VISIBLE)
                tvTitle.setTextColor(ctx.getColor(
                    if (isRead) R.color.text_secondary else R.color.text_primary
                ))
                // Read rows are dimmed to 75% opacity as well as recoloured.
                itemView.setAlpha(if (isRead) 0.75f else 1f)

                // ── 展开/收起 + 折叠态摘要 ───────────────────────────
                detailPanel.setVisibility(if (expanded) View.VISIBLE else View.GONE)
                // The chevron turns -90 degrees when expanded and returns to 0 when collapsed.
                ivChevron.setRotation(if (expanded) -90f else 0f)
                // A collapsed row shows the time plus a one-line snippet. Content is trimmed,
                // newlines become spaces, and anything over 24 characters keeps its first 24 plus
                // an ellipsis. Example: " Hi\nthere" with time "10:00" gives "10:00 · Hi there". A
                // blank time gives the snippet alone, and blank content gives the time alone.
                val meta = if (!expanded) {
                    val snippet = item.content.trim().replace("\n", " ")
                    if (snippet.isNotBlank()) {
                        val maxLen = 24
                        val displaySnippet = if (snippet.length > maxLen) snippet.take(maxLen) + "…" else snippet
                        if (item.timeLabel.isBlank()) displaySnippet else item.timeLabel + " · " + displaySnippet
                    } else {
                        item.timeLabel
                    }
                } else {
                    // An expanded row shows only the time, since the full content is visible in
                    // the detail panel.
                    item.timeLabel
                }
                tvMeta.setText(meta)
            }
        }
    }
}
