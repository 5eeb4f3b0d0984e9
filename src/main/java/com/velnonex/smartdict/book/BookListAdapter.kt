/*
 * Flattens grouped books into one RecyclerView list of header and row items and binds each to its
 * own layout. setGroups rebuilds the list and forces a full rebind. getItemViewType maps the
 * sealed Item to one of two view types, which onCreateViewHolder and onBindViewHolder use to pick
 * and cast the holder. Row clicks hand the bound book to the constructor's onClick callback.
 */
package com.velnonex.smartdict.book

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.NumberFormatUtils
import com.velnonex.smartdict.network.BookUiMapper

/** 书籍列表：分组标题 + 各书籍行 */
class BookListAdapter(
    private val onClick: (BookUiMapper.BookRowView) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Header keeps the group title and whether it belongs to the first group, which decides its
     * top padding.
     */
    sealed class Item {
        data class Header(val title: String, val isFirst: Boolean) : Item()
        data class Row(val book: BookUiMapper.BookRowView) : Item()
    }

    /**
     * Filled only by setGroups; adapter positions index straight into it.
     */
    private val items = mutableListOf<Item>()

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is Item.Header -> VIEW_HEADER
        is Item.Row -> VIEW_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_HEADER) {
            HeaderVH(inflater.inflate(R.layout.item_book_group_header, parent, false))
        } else {
            RowVH(inflater.inflate(R.layout.item_book_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.Header -> (holder as HeaderVH).bind(item)
            is Item.Row -> (holder as RowVH).bind(item.book, onClick)
        }
    }

    override fun getItemCount(): Int = items.size

    fun setGroups(groups: List<BookUiMapper.BookGroupView>) {
        items.clear()
        // Each group adds one header and then its rows. Groups of 3 and 2 books give 7 items, with
        // headers at positions 0 and 4. The header title is the group's coverMain.
        groups.forEachIndexed { index, group ->
            items.add(Item.Header(group.coverMain, index == 0))
            group.books.forEach { items.add(Item.Row(it)) }
        }
        // A full refresh is used because the list is replaced wholesale without a diff.
        notifyDataSetChanged()
    }

    class HeaderVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title = itemView.findViewById<TextView>(R.id.tv_group_title)

        fun bind(header: Item.Header) {
            title.text = header.title
            // The first header gets no top gap, and later headers get spacing_xl above them to
            // separate groups.
            val top = if (header.isFirst) 0 else itemView.resources.getDimensionPixelSize(R.dimen.spacing_xl)
            val bottom = itemView.resources.getDimensionPixelSize(R.dimen.spacing_sm)
            itemView.setPadding(0, top, 0, bottom)
        }
    }

    class RowVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverWrap = itemView.findViewById<FrameLayout>(R.id.cover_wrap)
        private val tvCoverMain = itemView.findViewById<TextView>(R.id.tv_cover_main)
        private val tvCoverSub = itemView.findViewById<TextView>(R.id.tv_cover_sub)
        private val tvName = itemView.findViewById<TextView>(R.id.tv_name)
        private val tvMeta = itemView.findViewById<TextView>(R.id.tv_meta)
        private val tvOverlapHint = itemView.findViewById<TextView>(R.id.tv_overlap_hint)
        private val progressBlock = itemView.findViewById<View>(R.id.progress_block)
        private val tvPercent = itemView.findViewById<TextView>(R.id.tv_percent)
        private val progressRow = itemView.findViewById<ProgressBar>(R.id.progress_row)

        fun bind(row: BookUiMapper.BookRowView, onClick: (BookUiMapper.BookRowView) -> Unit) {
            // A blank coverMain shows "AI". Text size checks the raw string, so 5 or more
            // characters give 11sp, while shorter or blank values give 13sp.
            val mainLabel = row.coverMain.ifBlank { "AI" }
            tvCoverMain.text = mainLabel
            tvCoverMain.textSize = if (row.coverMain.length >= 5) 11f else 13f
            tvCoverSub.text = row.coverSub
            tvCoverSub.visibility = if (row.coverSub.isBlank()) View.GONE else View.VISIBLE
            coverWrap.setBackgroundResource(BookDetailRes.coverBackgroundRes(row.cover))
            tvName.text = row.name
            // Formatted word count, then 词, then the status label, joined by a middle dot.
            tvMeta.text = "${NumberFormatUtils.formatNumber(row.total)}词 · ${row.statusLabel}"
            if (!row.overlapHint.isBlank()) {
                tvOverlapHint.visibility = View.VISIBLE
                tvOverlapHint.text = row.overlapHint
            } else {
                tvOverlapHint.visibility = View.GONE
            }
            if (row.showProgress) {
                progressBlock.visibility = View.VISIBLE
                tvPercent.text = row.percentLabel
                progressRow.progress = row.progressPercent
            } else {
                progressBlock.visibility = View.GONE
            }
            // The listener is set again on every bind, so a recycled holder reports the book it
            // currently shows.
            itemView.setOnClickListener { onClick(row) }
        }
    }

    companion object {
        /**
         * Any view type other than VIEW_HEADER inflates a row.
         */
        private const val VIEW_HEADER = 0
        private const val VIEW_ROW = 1
    }
}
