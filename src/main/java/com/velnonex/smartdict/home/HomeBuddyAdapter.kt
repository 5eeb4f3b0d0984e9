/*
 * Shows buddies as avatar cells in a RecyclerView. replaceItems swaps the whole backing list and
 * redraws every row. onCreateViewHolder inflates one avatar layout per cell, and onBindViewHolder
 * passes the item at that position to VH.bind. bind sets the name, draws a 52 dp avatar through
 * BuddyAvatarBinder, styles a status badge from the item's badgeTone, and sends row clicks to the
 * adapter's callback.
 */
package com.velnonex.smartdict.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import com.velnonex.smartdict.R
import com.velnonex.smartdict.buddy.BuddyAvatarBinder

/**
 * Every row reports clicks through this one callback, which receives the item bound to that row
 * rather than its position.
 */
class HomeBuddyAdapter(
    private val onClick: (HomeBuddyItem) -> Unit
) : RecyclerView.Adapter<HomeBuddyAdapter.VH>() {

    /**
     * The adapter owns this list and changes it only in replaceItems, so getItemCount and
     * onBindViewHolder read the same contents.
     */
    private val items = mutableListOf<HomeBuddyItem>()

    /**
     * Clears and refills the list in place, then notifyDataSetChanged rebinds every visible row;
     * an empty list leaves no rows.
     */
    fun replaceItems(newItems: List<HomeBuddyItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's params are resolved against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_buddy_avatar, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], onClick)
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar = itemView.findViewById<View>(R.id.viewBuddyAvatar)
        private val tvBadge: TextView = itemView.findViewById(R.id.tvBuddyBadge)
        private val tvName: TextView = itemView.findViewById(R.id.tvBuddyName)

        fun bind(item: HomeBuddyItem, onClick: (HomeBuddyItem) -> Unit) {
            tvName.text = item.name
            BuddyAvatarBinder.bindAvatar(
                avatar,
                BuddyAvatarBinder.Model(
                    name = item.name,
                    avatarUrl = item.avatarUrl,
                    avatarSignedUrl = item.avatarSignedUrl,
                    vipLevel = item.vipLevel,
                    vipExpireTime = item.vipExpireTime,
                    sizeDp = 52
                )
            )
            bindBadge(tvBadge, item.badgeTone, item.badge)
            // The listener is replaced on every bind, so a recycled view reports the item it now
            // shows, not an earlier one.
            itemView.setOnClickListener { onClick(item) }
        }

        /** 按今日状态设置角标：done 显示勾，none 不显示文字，其余为进行中样式 */
        private fun bindBadge(tvBadge: TextView, tone: String, badgeText: String) {
            // The badge is made visible first so that a view hidden elsewhere still shows. Its
            // minimum size is zeroed and then set again by the branch below.
            tvBadge.visibility = View.VISIBLE
            val density = tvBadge.resources.displayMetrics.density
            // Converts 14 dp to pixels; for example, density 2.75 gives 38.5, which rounds to 39
            // px.
            val dp14 = (14 * density).roundToInt()
            // params can be null before the view is laid out, so each branch edits them only when
            // present. The same object is assigned back at the end.
            val params = tvBadge.layoutParams
            tvBadge.setMinimumWidth(0)
            tvBadge.setMinimumHeight(0)
            when (tone) {
                "done" -> {
                    if (params != null) {
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    tvBadge.minWidth = dp14
                    tvBadge.minHeight = dp14
                    // A blank badge text falls back to a check mark; any other text is shown as
                    // given.
                    tvBadge.text = if (badgeText.isBlank()) "\u2713" else badgeText
                    tvBadge.setBackgroundResource(R.drawable.bg_buddy_badge_done)
                    tvBadge.setTextColor(tvBadge.context.getColor(R.color.brand))
                }
                "none" -> {
                    if (params != null) {
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    tvBadge.minWidth = dp14
                    tvBadge.minHeight = dp14
                    // With the text cleared and its colour transparent, only the background
                    // drawable marks a day with no words.
                    tvBadge.text = ""
                    tvBadge.setBackgroundResource(R.drawable.bg_buddy_badge_none)
                    tvBadge.setTextColor(Color.TRANSPARENT)
                }
                else -> {
                    if (params != null) {
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    tvBadge.minWidth = dp14
                    tvBadge.minHeight = dp14
                    tvBadge.text = ""
                    tvBadge.setBackgroundResource(R.drawable.bg_buddy_badge_entering)
                }
            }
            // Assigning the params back requests a new layout, so the WRAP_CONTENT sizes take
            // effect.
            tvBadge.layoutParams = params
        }

    }
}
