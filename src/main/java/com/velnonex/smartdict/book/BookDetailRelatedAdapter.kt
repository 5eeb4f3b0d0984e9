/*
 * Lists related books in a RecyclerView, each row showing a cover, a relation tag and a status
 * badge. setItems swaps the whole data set and triggers a full rebind. VH.bind turns each DTO's
 * relation and status strings into drawables and labels. A row tap hands that row's DTO to the
 * onClick passed to the constructor.
 */
package com.velnonex.smartdict.book

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.network.model.BookRelatedItemDto

class BookDetailRelatedAdapter(
    private val onClick: (BookRelatedItemDto) -> Unit,
) : RecyclerView.Adapter<BookDetailRelatedAdapter.VH>() {

    /**
     * Owned by the adapter; setItems copies elements in, so later changes to the caller's list do
     * not show until setItems is called again.
     */
    private val items = mutableListOf<BookRelatedItemDto>()

    /** 设置相关词书列表。 */
    fun setItems(list: List<BookRelatedItemDto>) {
        items.clear()
        items.addAll(list)
        // Rebinds every visible row with no item diffing or change animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_book_related, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], onClick)
    }

    override fun getItemCount(): Int = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val stripe: View = itemView.findViewById(R.id.view_color_stripe)
        private val coverBox: android.widget.LinearLayout = itemView.findViewById(R.id.ll_cover)
        private val tvCoverMain: TextView = itemView.findViewById(R.id.tv_cover_main)
        private val tvCoverSub: TextView = itemView.findViewById(R.id.tv_cover_sub)
        private val tvName: TextView = itemView.findViewById(R.id.tv_book_name)
        private val tvMeta: TextView = itemView.findViewById(R.id.tv_book_meta)
        private val tvRelation: TextView = itemView.findViewById(R.id.tv_level_tag)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)

        companion object {
            const val DEFAULT_TYPE = 0
        }

        fun bind(item: BookRelatedItemDto, onClick: (BookRelatedItemDto) -> Unit) {
            // 颜色条：由 relation 决定
            stripe.setBackgroundResource(
                if (item.relation == "pre") R.drawable.bg_related_stripe_pre
                else R.drawable.bg_related_stripe_next
            )

            // 封面底色
            coverBox.setBackgroundResource(BookDetailRes.coverBackgroundRes(item.cover))
            // A blank coverMain falls back to the first two characters of the name, e.g. "Physics"
            // gives "Ph"; a one-character name is used whole.
            tvCoverMain.text =
                if (item.coverMain.isBlank()) item.name.take(2) else item.coverMain
            tvCoverSub.text = item.coverSub
            // The subtitle collapses when blank, so a cover with only a main label does not keep
            // an empty line.
            tvCoverSub.visibility = if (item.coverSub.isBlank()) View.GONE else View.VISIBLE

            tvName.text = item.name
            // total is printed as a raw Int with no digit grouping, e.g. 1200 gives "1200 词".
            tvMeta.text = "${item.total} 词"

            // 关系标签
            tvRelation.text = if (item.relation == "pre") "⬆ 前置" else "⬇ 进阶"
            // Both relations share this chip background and colour; only the text and the stripe
            // differ.
            tvRelation.setBackgroundResource(R.drawable.bg_chip_neutral)
            tvRelation.setTextColor(itemView.context.getColor(R.color.sd_blue_600))

            // 状态徽章
            tvStatus.text = when (item.status) {
                "learning" -> "● 学习中"
                "done"     -> "✓ 已完成"
                "stopped"  -> "已结束"
                else       -> "未开始"
            }
            // The keys match the label mapping above, so any unknown status gets both the "未开始"
            // text and the idle background.
            tvStatus.setBackgroundResource(
                when (item.status) {
                    "learning" -> R.drawable.bg_related_status_learning
                    "done"     -> R.drawable.bg_related_status_done
                    "stopped"  -> R.drawable.bg_related_status_stopped
                    else       -> R.drawable.bg_related_status_idle
                }
            )

            itemView.setOnClickListener { onClick(item) }
        }
    }
}
