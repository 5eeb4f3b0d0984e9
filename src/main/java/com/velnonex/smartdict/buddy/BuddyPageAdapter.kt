/*
 * Drives the buddy page list from one snapshot: the user's own card, the selected tab, a pending
 * count and the sent and received rows. submit replaces the whole snapshot and triggers a full
 * rebind. Position 0 is always the header. Later positions come from the list the tab selects, or
 * there is a single empty row when that list is empty. Holders copy row fields onto views and
 * forward gestures to the constructor callbacks. Tapping a header tab only calls onTab. The page
 * changes only after the caller calls submit with the new tab.
 */
package com.velnonex.smartdict.buddy

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import java.text.DecimalFormat

/**
 * Renders one header row, then either the current tab's invite rows or a single empty-state row.
 * onAction receives "cancel", "decline" or "accept" plus the invite id.
 */
class BuddyPageAdapter(
    private val onTab: (String) -> Unit,
    private val onShare: (View) -> Unit,
    private val onAction: (String, Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each holder class except EmptyVH repeats its matching constant as a VIEW_TYPE in its own
     * companion.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SENT = 1
        private const val TYPE_RECEIVED = 2
        private const val TYPE_EMPTY = 3
    }

    /**
     * This placeholder card shows until the first submit.
     */
    private var me: BuddyUiMapper.MeCard = BuddyUiMapper.MeCard("我", "")
    /**
     * Any value other than "sent" is treated as the received tab by the count, view-type and bind
     * logic alike. With the defaults, the adapter shows a header plus an empty-state row.
     */
    private var tab: String = "sent"
    private var pendingCount: Int = 0
    private var sent: List<BuddyUiMapper.InviteSentRow> = emptyList()
    private var received: List<BuddyUiMapper.InviteReceivedRow> = emptyList()

    fun submit(
        me: BuddyUiMapper.MeCard,
        tab: String,
        pendingCount: Int,
        sent: List<BuddyUiMapper.InviteSentRow>,
        received: List<BuddyUiMapper.InviteReceivedRow>,
    ) {
        this.me = me
        this.tab = tab
        this.pendingCount = pendingCount
        this.sent = sent
        this.received = received
        // A full refresh is needed because a tab switch can change both the item count and the
        // view type at every row position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        val list = if (tab == "sent") sent else received
        // For example, 3 sent rows on the sent tab give 4 items, and an empty list gives 2 items:
        // the header and the empty-state row.
        return 1 + (if (list.isEmpty()) 1 else list.size)
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TYPE_HEADER
        val list = if (tab == "sent") sent else received
        // An empty list yields a count of 2, so position 1 is the only position that reaches this
        // branch.
        if (list.isEmpty()) return TYPE_EMPTY
        return if (tab == "sent") TYPE_SENT else TYPE_RECEIVED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type not matched above, including TYPE_RECEIVED, inflates a received-invite
        // row.
        return when (viewType) {
            TYPE_HEADER -> HeaderVH(
                inflater.inflate(R.layout.item_buddy_header, parent, false),
            )
            TYPE_SENT -> SentVH(
                inflater.inflate(R.layout.item_buddy_invite_sent, parent, false),
            )
            TYPE_EMPTY -> EmptyVH(
                inflater.inflate(R.layout.item_buddy_empty, parent, false),
            )
            else -> ReceivedVH(
                inflater.inflate(R.layout.item_buddy_invite_received, parent, false),
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Subtracting 1 skips the header. The index is safe only because getItemViewType chose the
        // holder type from the same tab and list.
        when (holder) {
            is HeaderVH -> holder.bind(me, tab, pendingCount, onTab, onShare)
            is EmptyVH -> holder.bind(tab == "sent")
            is SentVH -> holder.bind(sent[position - 1], onAction)
            is ReceivedVH -> holder.bind(received[position - 1], onAction)
        }
    }

    class HeaderVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object { const val VIEW_TYPE = TYPE_HEADER }
        private val meAvatar: View = itemView.findViewById(R.id.meAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvMeName)
        private val tvWords: TextView = itemView.findViewById(R.id.tvWords)
        private val tvDays: TextView = itemView.findViewById(R.id.tvDays)
        private val tvStreak: TextView = itemView.findViewById(R.id.tvStreak)
        private val tabSent: TextView = itemView.findViewById(R.id.tabSent)
        private val tabReceived: TextView = itemView.findViewById(R.id.tabReceived)
        private val tabBadge: TextView = itemView.findViewById(R.id.tabBadge)
        private val btnShare: TextView = itemView.findViewById(R.id.btnShare)

        /**
         * Groups thousands using the default locale's separator, so 12345 becomes "12,345" where
         * the comma is the grouping mark.
         */
        private val numFmt = DecimalFormat("#,###")

        fun bind(
            me: BuddyUiMapper.MeCard,
            tab: String,
            pendingCount: Int,
            onTab: (String) -> Unit,
            onShare: (View) -> Unit,
        ) {
            tvName.text = me.nickName
            tvWords.text = numFmt.format(me.totalWords)
            tvDays.text = numFmt.format(me.totalDays)
            tvStreak.text = "${me.streak}🔥"
            // The header avatar uses an explicit 60dp size. Invite rows leave sizeDp at the
            // Model's default.
            BuddyAvatarBinder.bindAvatar(
                meAvatar,
                BuddyAvatarBinder.Model(
                    name = me.nickName,
                    avatarUrl = me.avatarUrl,
                    avatarSignedUrl = me.avatarSignedUrl,
                    vipLevel = me.vipLevel,
                    vipExpireTime = me.vipExpireTime,
                    sizeDp = 60,
                ),
            )

            val active: Drawable? = ContextCompat.getDrawable(itemView.context, R.drawable.bg_buddy_filter_tab_active)
            val accent = ContextCompat.getColor(itemView.context, R.color.sd_text_accent)
            val onAccent = ContextCompat.getColor(itemView.context, R.color.sd_on_accent)
            // Both tabs are restyled on every bind, so a reused header never keeps the previous
            // selection's background or colour.
            if (tab == "sent") {
                tabSent.background = active
                tabSent.setTextColor(onAccent)
                tabReceived.background = null
                tabReceived.setTextColor(accent)
            } else {
                tabReceived.background = active
                tabReceived.setTextColor(onAccent)
                tabSent.background = null
                tabSent.setTextColor(accent)
            }

            // The badge caps at two characters: a count of 12 shows "9+", 3 shows "3", and 0 or
            // less hides the badge.
            if (pendingCount > 0) {
                tabBadge.visibility = View.VISIBLE
                tabBadge.text = if (pendingCount > 9) "9+" else pendingCount.toString()
            } else {
                tabBadge.visibility = View.GONE
            }

            // Listeners are reassigned on each bind, so they always call the callbacks passed to
            // the latest bind.
            tabSent.setOnClickListener { onTab("sent") }
            tabReceived.setOnClickListener { onTab("received") }
            btnShare.setOnClickListener(BuddyClickListener2(onShare, 0, this))
        }
    }

    class SentVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object { const val VIEW_TYPE = TYPE_SENT }
        private val avatar: View = itemView.findViewById(R.id.avatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvPeerName)
        private val tvMeta: TextView = itemView.findViewById(R.id.tvMeta)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)

        fun bind(row: BuddyUiMapper.InviteSentRow, onAction: (String, Int) -> Unit) {
            tvName.text = row.peerName
            tvMeta.text = row.sentAtText
            BuddyAvatarBinder.bindAvatar(
                avatar,
                BuddyAvatarBinder.Model(
                    name = row.peerName,
                    avatarUrl = row.peerAvatarUrl,
                    avatarSignedUrl = row.peerAvatarSignedUrl,
                    vipLevel = row.peerVipLevel,
                    vipExpireTime = row.peerVipExpireTime,
                ),
            )
            val ctx = itemView.context
            // Each status sets the background, the colour and the label together, so a recycled
            // row never mixes the styles of two invites.
            when (row.status) {
                BuddyUiMapper.InviteStatus.ACCEPTED -> {
                    tvStatus.setBackgroundResource(R.drawable.bg_buddy_status_ok)
                    tvStatus.setTextColor(ContextCompat.getColor(ctx, R.color.sd_accent))
                    tvStatus.text = ctx.getString(R.string.buddy_status_ok)
                }
                BuddyUiMapper.InviteStatus.PENDING -> {
                    tvStatus.setBackgroundResource(R.drawable.bg_buddy_status_warn)
                    tvStatus.setTextColor(ContextCompat.getColor(ctx, R.color.sd_warning))
                    tvStatus.text = ctx.getString(R.string.buddy_status_pending)
                }
                BuddyUiMapper.InviteStatus.DECLINED -> {
                    tvStatus.setBackgroundResource(R.drawable.bg_buddy_status_danger)
                    tvStatus.setTextColor(ContextCompat.getColor(ctx, R.color.sd_danger))
                    tvStatus.text = ctx.getString(R.string.buddy_status_declined)
                }
            }
            // Long press reports "cancel" only for an invite that can still be cancelled.
            itemView.setOnLongClickListener(BuddyInviteSentLongClickListener(row, onAction))
        }
    }

    class ReceivedVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object { const val VIEW_TYPE = TYPE_RECEIVED }
        private val avatar: View = itemView.findViewById(R.id.avatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvPeerName)
        private val tvStats: TextView = itemView.findViewById(R.id.tvStats)
        private val tvTime: TextView = itemView.findViewById(R.id.tvReceivedAt)
        private val actionRow: View = itemView.findViewById(R.id.actionRow)
        private val btnDecline: TextView = itemView.findViewById(R.id.btnDecline)
        private val btnAccept: TextView = itemView.findViewById(R.id.btnAccept)
        private val tvStatusLine: TextView = itemView.findViewById(R.id.tvStatusLine)

        private val numFmt = DecimalFormat("#,###")

        fun bind(row: BuddyUiMapper.InviteReceivedRow, onAction: (String, Int) -> Unit) {
            tvName.text = row.peerName
            // Fills the buddy_received_stats format with the grouped word total and the streak
            // days.
            tvStats.text = itemView.context.getString(
                R.string.buddy_received_stats,
                numFmt.format(row.totalWords),
                row.streakDays,
            )
            tvTime.text = row.receivedAtText
            BuddyAvatarBinder.bindAvatar(
                avatar,
                BuddyAvatarBinder.Model(
                    name = row.peerName,
                    avatarUrl = row.peerAvatarUrl,
                    avatarSignedUrl = row.peerAvatarSignedUrl,
                    vipLevel = row.peerVipLevel,
                    vipExpireTime = row.peerVipExpireTime,
                ),
            )

            val ctx = itemView.context
            // The action buttons and the status line are mutually exclusive. Each branch hides the
            // other so a reused holder shows only one of them.
            if (row.isShowActions) {
                actionRow.visibility = View.VISIBLE
                tvStatusLine.visibility = View.GONE
                // The numeric argument tells the two buttons apart: 0 for decline and 1 for
                // accept.
                btnDecline.setOnClickListener(BuddyInviteReceivedClickListener(onAction, row, 0))
                btnAccept.setOnClickListener(BuddyInviteReceivedClickListener(onAction, row, 1))
            } else {
                actionRow.visibility = View.GONE
                tvStatusLine.visibility = View.VISIBLE
                // Every status other than ACCEPTED gets the red declined tip here, PENDING
                // included.
                when (row.status) {
                    BuddyUiMapper.InviteStatus.ACCEPTED -> {
                        tvStatusLine.setTextColor(ContextCompat.getColor(ctx, R.color.sd_accent))
                        tvStatusLine.text = ctx.getString(R.string.buddy_accepted_tip)
                    }
                    else -> {
                        tvStatusLine.setTextColor(ContextCompat.getColor(ctx, R.color.sd_danger))
                        tvStatusLine.text = ctx.getString(R.string.buddy_declined_tip)
                    }
                }
            }
            // Only accepted invites without action buttons are dimmed. Every other row is reset to
            // full opacity because holders are reused.
            itemView.alpha = if (row.status == BuddyUiMapper.InviteStatus.ACCEPTED && !row.isShowActions) 0.85f else 1f
        }
    }

    class EmptyVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tv: TextView = itemView.findViewById(R.id.tvEmpty)

        /**
         * The empty-state text follows the tab. The caller passes true only for the sent tab.
         */
        fun bind(isSent: Boolean) {
            val ctx = itemView.context
            tv.text = ctx.getString(
                if (isSent) R.string.buddy_sent_empty else R.string.buddy_received_empty,
            )
        }
    }
}
