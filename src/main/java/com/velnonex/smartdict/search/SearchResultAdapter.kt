/*
 * Binds a list of SearchResultItem to RecyclerView rows inflated from item_search_result.
 * updateItems replaces the whole backing list and redraws every row. Each bind colours the matched
 * part of the spelling and routes row clicks to the onClick callback given at construction.
 */
package com.velnonex.smartdict.search

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R

/**
 * 【职责】搜索结果列表 Adapter
 *
 * - ViewType 0：单行项（拼写高亮 + 释义 + 书标签 + 状态文字）
 * - 点击 Item：回调 onClick(item)
 */
class SearchResultAdapter(
    private val onClick: (SearchResultItem) -> Unit,
) : RecyclerView.Adapter<SearchResultAdapter.VH>() {

    /**
     * updateItems copies the elements in, so later changes to the caller's list do not show until
     * the next update.
     */
    private val items = mutableListOf<SearchResultItem>()

    fun updateItems(list: List<SearchResultItem>) {
        items.clear()
        items.addAll(list)
        // The list is replaced wholesale with no diffing, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_result, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], onClick)
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            const val VIEW_TYPE_ITEM = 0
        }

        private val tvSpell: TextView = itemView.findViewById(R.id.tv_item_spell)
        private val tvDef: TextView = itemView.findViewById(R.id.tv_item_def)
        private val tvBookTag: TextView = itemView.findViewById(R.id.tv_item_book_tag)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_item_status)

        fun bind(item: SearchResultItem, onClick: (SearchResultItem) -> Unit) {
            // 拼写高亮：将匹配部分染色
            val spellText = if (item.hlMatch.isEmpty()) {
                item.spell
            } else {
                val sb = SpannableStringBuilder()
                sb.append(item.hlHead)
                // start is taken after the head is appended, so the span covers exactly the match.
                // For example, head "A" and match "pp" colour positions 1 to 3.
                val start = sb.length
                sb.append(item.hlMatch)
                sb.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.smartdict_accent_primary)),
                    start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                sb.append(item.hlTail)
                sb
            }
            tvSpell.text = spellText

            tvDef.text = item.def

            // The raw book tag is preferred, and the display label is used only when the raw tag
            // is blank.
            tvBookTag.text = item.bookTagUnicodeSample.ifBlank { item.bookTag }

            tvStatus.text = item.statusText

            // The listener is reset on every bind, so a recycled row reports the item it currently
            // shows.
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
