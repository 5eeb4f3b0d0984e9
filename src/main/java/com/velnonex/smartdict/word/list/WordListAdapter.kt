/*
 * Shows a grouped word list in a RecyclerView: date headers, letter headers, word rows, a "more"
 * hint and a load footer, each with its own view holder. The whole row list is swapped in through
 * setRows, and the adapter changes rows nowhere else. Taps on words and on date headers go to the
 * two constructor callbacks, so the owner decides what a toggle or a word tap does. Word rows
 * decide their card shape at bind time from the rows next to them. A run of words opened by a
 * header and closed by a hint or the card's last word is drawn as one rounded card.
 */
package com.velnonex.smartdict.word.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R

class WordListAdapter(
    private val onWordClick: (WordListItem) -> Unit,
    private val onDateToggle: (WordListGrouping.Row.DateHeader) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for every position. It is replaced only by setRows, and onBindViewHolder reads
     * neighbours from it as well as the bound row.
     */
    private val rows = mutableListOf<WordListGrouping.Row>()

    companion object {
        private const val TYPE_DATE = 0
        private const val TYPE_ALPHA = 1
        private const val TYPE_WORD = 2
        private const val TYPE_MORE = 3
        private const val TYPE_FOOTER = 4
    }

    override fun getItemCount(): Int = rows.size

    /**
     * There is no else branch, so the compiler requires these five cases to cover every Row. A new
     * row type must also be given a view type here.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is WordListGrouping.Row.DateHeader -> TYPE_DATE
        is WordListGrouping.Row.AlphaHeader -> TYPE_ALPHA
        is WordListGrouping.Row.Word -> TYPE_WORD
        is WordListGrouping.Row.MoreHint -> TYPE_MORE
        is WordListGrouping.Row.LoadFooter -> TYPE_FOOTER
    }

    /**
     * Headers and words are inflated from layouts. The hint and footer rows are plain TextViews
     * built in code, and the else branch serves TYPE_FOOTER.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DATE -> DateVH(inflater.inflate(com.velnonex.smartdict.R.layout.list_item_date_header, parent, false))
            TYPE_ALPHA -> AlphaVH(inflater.inflate(com.velnonex.smartdict.R.layout.list_item_alpha_header, parent, false))
            TYPE_WORD -> WordVH(inflater.inflate(com.velnonex.smartdict.R.layout.list_item_word, parent, false))
            TYPE_MORE -> MoreVH(TextView(parent.context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Converts dp to pixels. At density 2.0 this gives 12 px of top padding and 28 px
                // of bottom padding.
                val dp = resources.displayMetrics.density
                setPadding(0, (6 * dp).toInt(), 0, (14 * dp).toInt())
                setBackgroundResource(com.velnonex.smartdict.R.drawable.wl_card_bot)
                setTextColor(context.getColor(com.velnonex.smartdict.R.color.ink_3))
                textSize = 11f
                gravity = android.view.Gravity.CENTER
            })
            else -> FooterVH(TextView(parent.context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setPadding(0, 24, 0, 24)
                setTextColor(context.getColor(com.velnonex.smartdict.R.color.ink_2))
                textSize = 12f
                gravity = android.view.Gravity.CENTER
            })
        }
    }

    /**
     * Each branch casts the holder to the class that onCreateViewHolder made for the same view
     * type. The casts hold only while the two mappings stay in step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row) {
            is WordListGrouping.Row.DateHeader -> (holder as DateVH).bind(row, onDateToggle)
            is WordListGrouping.Row.AlphaHeader -> (holder as AlphaVH).itemView.apply {
                findViewById<TextView>(com.velnonex.smartdict.R.id.wlaLetter).text = row.letter
                findViewById<TextView>(com.velnonex.smartdict.R.id.wlaCount).text = "${row.total} 词"
            }

            is WordListGrouping.Row.Word -> {
                // getOrNull returns null at either end of the list, so the first and last
                // positions need no bounds check.
                val prev = rows.getOrNull(position - 1)
                val next = rows.getOrNull(position + 1)
                // A word opens a card only when it directly follows a date or letter header.
                val first = prev is WordListGrouping.Row.DateHeader
                        || prev is WordListGrouping.Row.AlphaHeader
                // Example: rows [DateHeader, Word a, Word b (isLastInCard), MoreHint]. Word a gets
                // first=true and last=false, so it draws the top shape. Word b gets last=false
                // because a MoreHint follows, so it draws the middle shape with a divider, and the
                // hint row draws the bottom of the card.
                val last = row.isLastInCard && next !is WordListGrouping.Row.MoreHint
                (holder as WordVH).bind(row, first, last, onWordClick)
            }

            is WordListGrouping.Row.MoreHint -> (holder as MoreVH).bind(row)
            is WordListGrouping.Row.LoadFooter -> (holder as FooterVH).bind(row)
        }
    }

    fun setRows(newRows: List<WordListGrouping.Row>) {
        rows.clear()
        rows.addAll(newRows)
        // Rebinds every row. A change to one row can alter the card edges of its neighbours.
        notifyDataSetChanged()
    }

    /**
     * A flat header still takes up a position, so its head view is hidden rather than the row
     * being removed.
     */
    class DateVH(v: View) : RecyclerView.ViewHolder(v) {
        private val head = v.findViewById<View>(com.velnonex.smartdict.R.id.wldHead)
        private val label = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wldLabel)
        private val meta = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wldMeta)
        private val chevron = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wldChevron)

        fun bind(header: WordListGrouping.Row.DateHeader, onToggle: (WordListGrouping.Row.DateHeader) -> Unit) {
            if (header.flat) {
                head.visibility = View.GONE
                return
            }
            // Visibility is restored explicitly because a recycled holder may have last shown a
            // flat header.
            head.visibility = View.VISIBLE
            label.text = header.label
            meta.text = "${header.dateText} · ${header.total}个单词"
            val ctx = itemView.context
            // The background, label colour, meta colour and chevron colour all switch together on
            // the collapsed flag.
            val expanded = !header.collapsed
            head.setBackgroundResource(if (expanded) com.velnonex.smartdict.R.drawable.bg_day_head_open else com.velnonex.smartdict.R.drawable.bg_day_head_collapsed)
            val labelColor = if (expanded) ctx.getColor(com.velnonex.smartdict.R.color.accent_deep) else 0xFF64748B.toInt()
            val metaColor = if (expanded) ctx.getColor(com.velnonex.smartdict.R.color.ink_3) else ctx.getColor(com.velnonex.smartdict.R.color.ink_2)
            label.setTextColor(labelColor)
            meta.setTextColor(metaColor)
            chevron.setTextColor(metaColor)
            // The chevron points sideways when the header is collapsed and down when it is open.
            chevron.rotation = if (header.collapsed) -90f else 0f
            // The callback gets this bind's header. Nothing changes until the owner supplies new
            // rows through setRows.
            head.setOnClickListener { onToggle(header) }
        }

    }

    class WordVH(v: View) : RecyclerView.ViewHolder(v) {
        private val star = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wlwStar)
        private val spell = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wlwSpell)
        private val def = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wlwDef)
        private val badge = v.findViewById<TextView>(com.velnonex.smartdict.R.id.wlwBadge)
        private val divider = v.findViewById<View>(com.velnonex.smartdict.R.id.wlwDivider)

        fun bind(
            word: WordListGrouping.Row.Word,
            firstInCard: Boolean,
            lastInCard: Boolean,
            onClick: (WordListItem) -> Unit,
        ) {
            val item = word.item
            // Every view's visibility, text and background is set on each bind, so nothing stale
            // carries over when a holder is recycled.
            star.visibility = if (word.showStar) View.VISIBLE else View.GONE
            spell.text = item.spell
            def.text = item.shortDef
            // A blank definition hides its view, leaving just the spelling.
            def.visibility = if (item.shortDef.isBlank()) View.GONE else View.VISIBLE
            badge.text = item.badgeText
            // Exhaustive over BadgeKind: each kind maps to a (background drawable, text colour)
            // pair. A new constant needs a branch here before this compiles.
            val badgeFg = when (item.badgeKind) {
                com.velnonex.smartdict.word.list.BadgeKind.MASTERED -> com.velnonex.smartdict.R.drawable.wl_badge_mastered to com.velnonex.smartdict.R.color.wl_badge_mastered_fg
                com.velnonex.smartdict.word.list.BadgeKind.MULTI -> com.velnonex.smartdict.R.drawable.wl_badge_multi to com.velnonex.smartdict.R.color.wl_badge_multi_fg
                com.velnonex.smartdict.word.list.BadgeKind.ONCE -> com.velnonex.smartdict.R.drawable.wl_badge_once to com.velnonex.smartdict.R.color.wl_badge_once_fg
                com.velnonex.smartdict.word.list.BadgeKind.FAVORITE -> com.velnonex.smartdict.R.drawable.wl_badge_favorite to com.velnonex.smartdict.R.color.wl_badge_favorite_fg
                com.velnonex.smartdict.word.list.BadgeKind.WRONG -> com.velnonex.smartdict.R.drawable.wl_badge_wrong to com.velnonex.smartdict.R.color.wl_badge_wrong_fg
                com.velnonex.smartdict.word.list.BadgeKind.NEW -> com.velnonex.smartdict.R.drawable.wl_badge_new to com.velnonex.smartdict.R.color.wl_badge_new_fg
            }
            badge.setBackgroundResource(badgeFg.first)
            badge.setTextColor(itemView.context.getColor(badgeFg.second))
            // A word that both opens and closes a card, such as a lone word under a header, gets
            // the single-card shape.
            val bg = when {
                firstInCard && lastInCard -> com.velnonex.smartdict.R.drawable.bg_card_single
                firstInCard -> com.velnonex.smartdict.R.drawable.wl_card_top
                lastInCard -> com.velnonex.smartdict.R.drawable.wl_card_bot
                else -> com.velnonex.smartdict.R.drawable.wl_card_mid
            }
            itemView.setBackgroundResource(bg)
            // The divider only separates words inside a card, so the card's last row hides it.
            divider.visibility = if (lastInCard) View.GONE else View.VISIBLE
            // The listener is replaced on each bind so a recycled holder reports the item it now
            // shows.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    class AlphaVH(v: View) : RecyclerView.ViewHolder(v)

    /**
     * The hint row closes the card it follows with the bottom shape. The text is a formatted
     * string resource filled with the hint's count.
     */
    class MoreVH(private val tv: TextView) : RecyclerView.ViewHolder(tv) {
        fun bind(hint: WordListGrouping.Row.MoreHint) {
            tv.setBackgroundResource(com.velnonex.smartdict.R.drawable.wl_card_bot)
            tv.text = tv.context.getString(com.velnonex.smartdict.R.string.word_list_tail_hint, hint.count)
        }
    }

    class FooterVH(private val tv: TextView) : RecyclerView.ViewHolder(tv) {
        fun bind(footer: WordListGrouping.Row.LoadFooter) {
            // Loading takes precedence over hasMore. If neither is set, the footer shows the
            // no-more text.
            tv.text = when {
                footer.loading -> tv.context.getString(com.velnonex.smartdict.R.string.word_list_loading)
                footer.hasMore -> tv.context.getString(com.velnonex.smartdict.R.string.word_list_load_more)
                else -> tv.context.getString(com.velnonex.smartdict.R.string.word_list_no_more)
            }
        }
    }
}
