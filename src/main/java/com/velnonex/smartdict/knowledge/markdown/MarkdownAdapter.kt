package com.velnonex.smartdict.knowledge.markdown

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R

/**
 * Converts dp to pixels and truncates the result: 4 dp at density 2.75 gives 11 px.
 */
internal fun dpToPx(dp: Int, context: Context): Int =
    (dp * context.resources.displayMetrics.density).toInt()

/**
 * Each link is appended with a colour, bold style and a click span that passes its own URL to
 * onLinkClick, while plain text is appended unstyled. The click span fires only on a TextView that
 * uses LinkMovementMethod.
 */
internal fun inlinesToSpanned(
    context: Context,
    items: List<MdInline>,
    onLinkClick: (String) -> Unit,
): SpannableStringBuilder {
    val ssb = SpannableStringBuilder()
    for (it in items) {
        when (it) {
            is MdInline.Text -> ssb.append(it.text)
            is MdInline.Link -> {
                val start = ssb.length
                ssb.append(it.text)
                val end = ssb.length
                ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_504F54)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onLinkClick.invoke(it.url)
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
    return ssb
}

internal fun TextView.enableTextSelection(actions: SelectionActions?) {
    // Without actions the view stays non-selectable.
    if (actions == null) return
    setTextIsSelectable(true)
    // Making text selectable replaces the movement method, so LinkMovementMethod is set again
    // afterwards to keep link spans clickable.
    movementMethod = LinkMovementMethod.getInstance()
    customSelectionActionModeCallback = SelectionActionModeCallback(this, actions)
}

/**
 * onRate receives a star index from 1 to 5, onLinkClick a link URL and onConfirmRead the confirm
 * tap; onSearchText and onTranslateText feed the selection menu.
 */
class MarkdownAdapter(
    private val onRate: (Int) -> Unit,
    private val onLinkClick: (String) -> Unit,
    private val onConfirmRead: () -> Unit,
    private val onSearchText: ((String) -> Unit)? = null,
    private val onTranslateText: ((String) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val blocks = mutableListOf<MdBlock>()
    /**
     * Rating state is kept even while the footer is hidden and is drawn the next time the rating
     * row is bound.
     */
    private var rating = 0
    private var ratingLabel = ""
    /**
     * Starts unread with an empty hint, so a bind before showReadFooter still has valid data.
     */
    private var readFooter = ReadFooter(false, "")
    private var head: Head? = null
    private var showAudio = false
    private var audioBinder: AudioCardBinder? = null
    private var copyrightNote: String? = null
    /**
     * Adds or removes the rating row and the read footer together; in this class only
     * showReadFooter sets it, and only to true.
     */
    private var footerVisible = false

    /**
     * Lets the owner fill the inflated audio card view on every bind; the adapter puts nothing
     * into that view itself.
     */
    fun interface AudioCardBinder {
        fun bindView(view: View)
    }

    /**
     * Selection actions exist only when a search callback is given; the translate callback inside
     * them may still be null.
     */
    private val selectionActions = if (onSearchText != null) {
        SelectionActions(onSearchText, onTranslateText)
    } else null

    /**
     * View type values only need to be distinct; the block types stay below the values used for
     * the extra rows.
     */
    private companion object {
        const val TYPE_H2 = 1
        const val TYPE_P = 2
        const val TYPE_EXAMPLE = 3
        const val TYPE_CALLOUT = 4
        const val TYPE_TABLE = 5
        const val TYPE_AUDIO = 50
        const val TYPE_HEAD = 100
        const val TYPE_RATING = 200
        const val TYPE_READ = 201
        const val TYPE_COPYRIGHT = 202
    }

    data class ReadFooter(val readStatus: Boolean, val readHintLabel: String, val readDoneHint: String = "")
    data class Head(val title: String, val tagText: String, val tagBg: String?, val tagColor: String?, val durationLabel: String, val dateLabel: String, val readStatus: Boolean)

    fun replaceBlocks(list: List<MdBlock>) {
        blocks.clear()
        blocks.addAll(list)
        notifyDataSetChanged()
    }

    fun updateRating(value: Int, label: String) {
        rating = value
        ratingLabel = label
        val ratingPosition = if (footerVisible) blocks.size + (if (head != null) 1 else 0) + (if (showAudio) 1 else 0) + getCopyrightCount() else -1
        if (ratingPosition >= 0) notifyItemChanged(ratingPosition)
    }

    fun setReadFooter(footer: ReadFooter) {
        readFooter = footer
        // The read footer is always the row right after rating.
        // When the footer is hidden this falls back to a full refresh instead of a single-row
        // update.
        val footerPosition = if (footerVisible) blocks.size + (if (head != null) 1 else 0) + (if (showAudio) 1 else 0) + getCopyrightCount() + 1 else -1
        if (footerPosition >= 0) notifyItemChanged(footerPosition)
        else notifyDataSetChanged()
    }

    /**
     * Example: audio, head, 3 blocks, a note and the footer give 3 + 1 + 1 + 1 + 2 = 8 rows.
     */
    override fun getItemCount(): Int {
        var count = blocks.size
        if (showAudio) count++
        if (head != null) count++
        count += getCopyrightCount()
        if (footerVisible) count += 2
        return count
    }

    override fun getItemViewType(position: Int): Int {
        var index = position
        // The audio and head offsets are removed in the same order as the rows are laid out.
        if (showAudio && index == 0) return TYPE_AUDIO
        if (showAudio) index--
        if (head != null) {
            if (index == 0) return TYPE_HEAD
            index--
        }
        if (index < blocks.size) return when (blocks[index]) {
            is MdBlock.H2 -> TYPE_H2
            is MdBlock.P -> TYPE_P
            is MdBlock.Example -> TYPE_EXAMPLE
            is MdBlock.Callout -> TYPE_CALLOUT
            is MdBlock.Table -> TYPE_TABLE
        }
        if (getCopyrightCount() == 1 && index == blocks.size) return TYPE_COPYRIGHT
        if (footerVisible) {
            val baseIndex = blocks.size + getCopyrightCount()
            if (index == baseIndex) return TYPE_RATING
            if (index == baseIndex + 1) return TYPE_READ
        }
        // Any position outside the computed layout throws IllegalStateException.
        error("MarkdownAdapter: invalid item index p=$index blocks=${blocks.size} copyrightExtra=${getCopyrightCount()} footerVisible=$footerVisible")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_AUDIO -> AudioVH(inflater.inflate(R.layout.item_audio_card, parent, false))
            TYPE_HEAD -> HeadVH(inflater.inflate(R.layout.item_md_head, parent, false))
            TYPE_H2 -> H2VH(inflater.inflate(R.layout.item_md_heading, parent, false))
            TYPE_P -> PVH(inflater.inflate(R.layout.item_md_paragraph, parent, false))
            TYPE_EXAMPLE -> ExampleVH(inflater.inflate(R.layout.item_md_example, parent, false))
            TYPE_CALLOUT -> CalloutVH(inflater.inflate(R.layout.item_md_callout, parent, false))
            TYPE_TABLE -> TableVH(inflater.inflate(R.layout.item_md_table, parent, false))
            TYPE_RATING -> RatingVH(inflater.inflate(R.layout.item_md_rating, parent, false), onRate)
            TYPE_READ -> ReadFooterVH(inflater.inflate(R.layout.item_md_read_footer, parent, false), onConfirmRead)
            TYPE_COPYRIGHT -> CopyrightVH(inflater.inflate(R.layout.item_md_copyright, parent, false))
            else -> throw IllegalArgumentException("unknown viewType=$viewType")
        }
    }

    fun getCopyrightCount(): Int {
        // Returns 0 or 1; a blank note counts as absent, so no row is laid out for it.
        return if (copyrightNote != null && copyrightNote!!.isNotBlank()) 1 else 0
    }

    /**
     * The audio card, when shown, is always the first row; -1 means there is no card.
     */
    fun getAudioPosition(): Int = if (showAudio) 0 else -1

    fun setCopyrightNote(note: String?) {
        // A whitespace-only note becomes null after trimming, and the full refresh follows because
        // the rating and footer positions move.
        copyrightNote = note?.trim()?.ifEmpty { null }
        notifyDataSetChanged()
    }

    /**
     * Turns on both footer rows at once and sets their state before a full refresh.
     */
    fun showReadFooter(footer: ReadFooter, rating: Int, label: String) {
        footerVisible = true
        this.readFooter = footer
        this.rating = rating
        this.ratingLabel = label
        notifyDataSetChanged()
    }

    fun setHead(headData: Head?) {
        head = headData
        notifyDataSetChanged()
    }

    fun updateHeadReadStatus(readStatus: Boolean) {
        val current = head
        head = current?.copy(readStatus = readStatus)
        // The head row is at 1 when the audio card is shown and at 0 otherwise; with no head
        // nothing is stored or refreshed.
        val pos = if (current != null) (if (showAudio) 1 else 0) + 0 else -1
        if (pos >= 0) notifyItemChanged(pos)
    }

    /**
     * Showing or hiding the card shifts every other row, hence the full refresh.
     */
    fun setAudioCard(show: Boolean, binder: AudioCardBinder?) {
        showAudio = show
        audioBinder = binder
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Extra rows are matched by holder type, so only block rows need position arithmetic.
        if (holder is AudioVH) {
            audioBinder?.bindView(holder.itemView)
            return
        }
        if (holder is HeadVH) {
            head?.let { holder.bindHead(it) }
            return
        }
        if (holder is CopyrightVH) {
            holder.bindCopyright(copyrightNote ?: "")
            return
        }
        if (holder is RatingVH) {
            holder.bindRating(rating, ratingLabel)
            return
        }
        if (holder is ReadFooterVH) {
            holder.bindReadFooter(readFooter)
            return
        }
        // Removes the audio and head offsets: with both present, position 2 maps to blocks[0].
        val blockIndex = position - (if (head != null) (if (showAudio) 1 else 0) + 1 else (if (showAudio) 1 else 0))
        val block = blocks[blockIndex]
        // The casts hold because getItemViewType maps each block class to the view type that
        // onCreateViewHolder builds for it.
        when (block) {
            is MdBlock.H2 -> (holder as H2VH).bindH2(block, onLinkClick, selectionActions)
            is MdBlock.P -> (holder as PVH).bindP(block, onLinkClick, selectionActions)
            is MdBlock.Example -> (holder as ExampleVH).bindExample(block, selectionActions)
            is MdBlock.Callout -> (holder as CalloutVH).bindCallout(block, onLinkClick, selectionActions)
            is MdBlock.Table -> (holder as TableVH).bindTable(block, onLinkClick, selectionActions)
        }
    }

    class H2VH(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.tvHeading)
        fun bindH2(h: MdBlock.H2, onLink: (String) -> Unit, actions: SelectionActions?) {
            text.text = inlinesToSpanned(text.context, h.inlines, onLink)
            text.movementMethod = LinkMovementMethod.getInstance()
            text.enableTextSelection(actions)
        }
    }

    class PVH(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.tvHeading)
        fun bindP(p: MdBlock.P, onLink: (String) -> Unit, actions: SelectionActions?) {
            text.text = inlinesToSpanned(text.context, p.inlines, onLink)
            text.movementMethod = LinkMovementMethod.getInstance()
            text.enableTextSelection(actions)
        }
    }

    class ExampleVH(view: View) : RecyclerView.ViewHolder(view) {
        private val container: LinearLayout = view.findViewById(R.id.llLines)
        fun bindExample(example: MdBlock.Example, actions: SelectionActions?) {
            // Holders are recycled, so the views from the previous bind are removed before new
            // TextViews are added.
            container.removeAllViews()
            for ((index, line) in example.lines.withIndex()) {
                val tv = TextView(container.context)
                tv.text = line
                tv.enableTextSelection(actions)
                // The first line gets the accented, bold italic example style; later lines are
                // smaller, hint-coloured and spaced 4 dp apart.
                if (index == 0) {
                    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.text_accent))
                    tv.textSize = 14f
                    tv.setTypeface(tv.typeface, Typeface.BOLD_ITALIC)
                } else {
                    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.text_hint))
                    tv.textSize = 12f
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.topMargin = dpToPx(4, tv.context)
                    tv.layoutParams = lp
                }
                container.addView(tv)
            }
        }
    }

    class CalloutVH(view: View) : RecyclerView.ViewHolder(view) {
        private val container: LinearLayout = view.findViewById(R.id.llLines)
        fun bindCallout(callout: MdBlock.Callout, onLink: (String) -> Unit, actions: SelectionActions?) {
            container.removeAllViews()
            for ((index, line) in callout.lines.withIndex()) {
                val tv = TextView(container.context)
                tv.text = inlinesToSpanned(tv.context, line, onLink)
                tv.movementMethod = LinkMovementMethod.getInstance()
                tv.enableTextSelection(actions)
                // The first callout line is drawn as a bold title; the following lines get callout
                // text colour, 13 sp and a 4 dp top margin.
                if (index == 0) {
                    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.callout_title))
                    tv.textSize = 14f
                    tv.setTypeface(tv.typeface, Typeface.BOLD)
                } else {
                    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.callout_text))
                    tv.textSize = 13f
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.topMargin = dpToPx(4, tv.context)
                    tv.layoutParams = lp
                }
                container.addView(tv)
            }
        }
    }

    class TableVH(view: View) : RecyclerView.ViewHolder(view) {
        private val table: TableLayout = view.findViewById(R.id.tlTable)
        fun bindTable(table: MdBlock.Table, onLink: (String) -> Unit, actions: SelectionActions?) {
            // Rebuilds the whole table on each bind: one shaded header row, then one TableRow per
            // body row, with as many cells as that row parsed.
            this.table.removeAllViews()
            val headerRow = TableRow(this.table.context)
            headerRow.setBackgroundColor(ContextCompat.getColor(headerRow.context, R.color.table_header_bg))
            for (cell in table.header) {
                headerRow.addView(createCell(this.table.context, cell, true, onLink, actions))
            }
            this.table.addView(headerRow)
            for (row in table.rows) {
                val tableRow = TableRow(this.table.context)
                for (cell in row) {
                    tableRow.addView(createCell(this.table.context, cell, false, onLink, actions))
                }
                this.table.addView(tableRow)
            }
        }
        companion object {
            /**
             * Header cells are bold 12 sp in the accent colour and body cells are 13 sp; every
             * cell gets 6 dp side and 8 dp vertical padding, plus clickable links.
             */
            private fun createCell(context: Context, inlines: List<MdInline>, isHeader: Boolean, onLink: (String) -> Unit, actions: SelectionActions?): TextView {
                val tv = TextView(context)
                tv.text = inlinesToSpanned(context, inlines, onLink)
                tv.movementMethod = LinkMovementMethod.getInstance()
                tv.enableTextSelection(actions)
                tv.setPadding(dpToPx(6, context), dpToPx(8, context), dpToPx(6, context), dpToPx(8, context))
                tv.setTextColor(ContextCompat.getColor(context, if (isHeader) R.color.text_accent else R.color.text_body))
                if (isHeader) tv.setTypeface(tv.typeface, Typeface.BOLD)
                tv.textSize = if (isHeader) 12f else 13f
                return tv
            }
        }
    }

    class HeadVH(view: View) : RecyclerView.ViewHolder(view) {
        private val tag: TextView = view.findViewById(R.id.tvTag)
        private val duration: TextView = view.findViewById(R.id.tvDuration)
        private val readBadge: TextView = view.findViewById(R.id.tvReadBadge)
        private val title: TextView = view.findViewById(R.id.tvTitle)
        private val date: TextView = view.findViewById(R.id.tvDate)
        fun bindHead(h: Head) {
            tag.text = h.tagText
            // An unparsable colour string makes Color.parseColor throw; the error is swallowed,
            // and the tag keeps whatever colour the recycled view already had.
            try {
                if (!h.tagColor.isNullOrBlank()) tag.setTextColor(Color.parseColor(h.tagColor))
            } catch (ignored: Throwable) {}
            duration.text = h.durationLabel
            // Blank duration and date labels hide their views instead of leaving an empty gap.
            duration.visibility = if (h.durationLabel.isBlank()) View.GONE else View.VISIBLE
            // The badge follows readStatus, which updateHeadReadStatus changes through a copy of
            // the head.
            readBadge.visibility = if (h.readStatus) View.VISIBLE else View.GONE
            title.text = h.title
            date.text = h.dateLabel
            date.visibility = if (h.dateLabel.isBlank()) View.GONE else View.VISIBLE
        }
    }

    class RatingVH(view: View, private val onRate: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
        private val stars: LinearLayout = view.findViewById(R.id.llStars)
        private val ratingScore: TextView = view.findViewById(R.id.tvRatingScore)
        private val ratingLabel: TextView = view.findViewById(R.id.tvRatingLabel)
        fun bindRating(value: Int, label: String) {
            // Five stars are rebuilt on each bind; star i is coloured when i <= value, so a value
            // of 3 lights stars 1 to 3, and tapping star i reports i.
            stars.removeAllViews()
            for (i in 1..5) {
                val star = TextView(stars.context)
                star.text = "\u2605"
                star.textSize = 28f
                star.setTextColor(ContextCompat.getColor(star.context, if (i <= value) R.color.accent_star else R.color.text_disabled))
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.marginEnd = dpToPx(8, star.context)
                star.layoutParams = lp
                star.setOnClickListener { onRate(i) }
                stars.addView(star)
            }
            // A positive score is shown as "<value>.0", so 4 gives "4.0"; 0 or less hides it.
            if (value > 0) {
                ratingScore.text = "$value.0"
                ratingScore.visibility = View.VISIBLE
            } else {
                ratingScore.visibility = View.GONE
            }
            ratingLabel.text = label
            ratingLabel.visibility = if (label.isBlank()) View.GONE else View.VISIBLE
        }

        /**
         * Sends a star tap from outside the holder through the same onRate callback that the star
         * views use.
         */
        companion object {
            /** A tap on star index (1..5), as MarkdownClickListener type 0 sends it. */
            @JvmStatic
            fun onStarClicked(holder: RatingVH, index: Int) = holder.onRate(index)
        }
    }

    class ReadFooterVH(view: View, private val onConfirm: () -> Unit) : RecyclerView.ViewHolder(view) {
        private val unreadBlock: View = view.findViewById(R.id.llUnread)
        private val readHint: TextView = view.findViewById(R.id.tvReadHint)
        private val confirmBtn: TextView = view.findViewById(R.id.tvConfirm)
        private val doneBlock: View = view.findViewById(R.id.llDone)
        private val doneHint: TextView = view.findViewById(R.id.tvReadDoneHint)
        fun bindReadFooter(footer: ReadFooter) {
            // The read state shows the done block and hides the confirm button; the click listener
            // is attached only in the unread state.
            if (footer.readStatus) {
                unreadBlock.visibility = View.GONE
                doneBlock.visibility = View.VISIBLE
                doneHint.text = footer.readDoneHint
                doneHint.visibility = if (footer.readDoneHint.isBlank()) View.GONE else View.VISIBLE
            } else {
                unreadBlock.visibility = View.VISIBLE
                doneBlock.visibility = View.GONE
                readHint.text = footer.readHintLabel
                readHint.visibility = if (footer.readHintLabel.isBlank()) View.GONE else View.VISIBLE
                confirmBtn.setOnClickListener { onConfirm() }
            }
        }
    }

    class CopyrightVH(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.tvCopyright)
        fun bindCopyright(note: String) {
            text.text = note
        }
    }

    /**
     * A plain holder; its view is filled by audioBinder in onBindViewHolder.
     */
    class AudioVH(view: View) : RecyclerView.ViewHolder(view)
}
