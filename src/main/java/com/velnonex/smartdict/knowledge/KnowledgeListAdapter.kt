/*
 * Turns a flat list of Entry values into RecyclerView rows for the knowledge list: a featured
 * article, section titles, article cards, a paging footer and an empty placeholder. The caller
 * builds the whole list and hands it to submitList, which replaces the stored entries and redraws
 * every row. Each Entry subclass maps to a view type constant, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the holder back to its class and fills it. Clicks on
 * featured and normal cards go through ItemClickListener to the two lambdas given to the
 * constructor.
 */
package com.velnonex.smartdict.knowledge

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.ItemClickListener
import com.velnonex.smartdict.R
import com.velnonex.smartdict.network.model.ArticleCardDto
import com.velnonex.smartdict.network.model.ArticleFeaturedDto

/** 知识列表 Adapter：展示推荐卡片、分类标题、分页状态与空状态。 */
class KnowledgeListAdapter(
    private val onFeaturedClick: (ArticleFeaturedDto) -> Unit,
    private val onCardClick: (ArticleCardDto) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 分页底部状态：加载中 / 没有更多。 */
    enum class FooterKind { LOADING, NO_MORE }

    /** 列表条目：推荐卡、分类标题、普通卡片、底部状态、空状态。 */
    sealed class Entry {
        data class Featured(val data: ArticleFeaturedDto) : Entry()
        /**
         * The accent flag picks colorHighlight instead of textTertiary for the title colour in
         * SectionVH.
         */
        data class Section(val title: String, val accent: Boolean = false) : Entry()
        /**
         * Holds styling already computed by ArticleUiMapper, and the read flag, which switches the
         * title to the secondary colour.
         */
        data class Card(val ui: ArticleUiMapper.CardUi, val read: Boolean) : Entry()
        data class Footer(val kind: FooterKind) : Entry()
        /**
         * Carries no data, and its holder is never bound.
         */
        data object Empty : Entry()
    }

    /**
     * Changed only by submitList, which copies the given elements in, so later changes to the
     * caller's list do not reach the adapter.
     */
    private val entries = ArrayList<Entry>()

    /**
     * The when is exhaustive over the sealed Entry class, so a new subclass will not compile until
     * it gets a view type here.
     */
    override fun getItemViewType(position: Int): Int = when (entries[position]) {
        is Entry.Featured -> TYPE_FEATURED
        is Entry.Section -> TYPE_SECTION
        is Entry.Card -> TYPE_CARD
        is Entry.Footer -> TYPE_FOOTER
        is Entry.Empty -> TYPE_EMPTY
    }

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // TYPE_CARD reaches the else branch, as would any unlisted value, so both inflate the
        // normal card layout.
        return when (viewType) {
            TYPE_FEATURED -> FeaturedVH(
                inflater.inflate(R.layout.item_article_featured, parent, false)
            )
            TYPE_SECTION -> SectionVH(
                inflater.inflate(R.layout.item_knowledge_section, parent, false)
            )
            TYPE_FOOTER -> FooterVH(
                inflater.inflate(R.layout.item_knowledge_footer, parent, false)
            )
            TYPE_EMPTY -> EmptyVH(
                inflater.inflate(R.layout.item_knowledge_empty, parent, false)
            )
            else -> CardVH(
                inflater.inflate(R.layout.item_article_card, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder casts rely on getItemViewType having reported the same entry kind for this
        // position that created the holder.
        when (val entry = entries[position]) {
            is Entry.Featured -> (holder as FeaturedVH).bind(entry.data, onFeaturedClick)
            is Entry.Section -> (holder as SectionVH).bind(entry.title, entry.accent)
            is Entry.Card -> (holder as CardVH).bind(entry.ui, entry.read, onCardClick)
            is Entry.Footer -> (holder as FooterVH).bind(entry.kind)
            is Entry.Empty -> Unit
        }
    }

    fun submitList(list: List<Entry>) {
        entries.clear()
        entries.addAll(list)
        // Every row is redrawn without item animations because no diff between old and new lists
        // is computed.
        notifyDataSetChanged()
    }

    /** 推荐文章卡片 ViewHolder：展示标签、标题、描述、时长、已读标记。 */
    class FeaturedVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tag      = v.findViewById<TextView>(R.id.tag_text)
        private val title    = v.findViewById<TextView>(R.id.title_text)
        private val desc1    = v.findViewById<TextView>(R.id.desc_line1)
        private val desc2    = v.findViewById<TextView>(R.id.desc_line2)
        private val duration = v.findViewById<TextView>(R.id.duration_text)
        private val readBadge= v.findViewById<TextView>(R.id.read_badge)

        fun bind(dto: ArticleFeaturedDto, click: (ArticleFeaturedDto) -> Unit) {
            // A null or blank tag falls back to the default label.
            tag.text = dto.tag?.takeIf { it.isNotBlank() } ?: "推荐"
            title.text = dto.title.orEmpty()
            desc1.text = dto.descLine1.orEmpty()

            val line2 = dto.descLine2.orEmpty()
            // GONE rather than INVISIBLE so an empty second line takes no space in the card.
            if (line2.isNotBlank()) {
                desc2.visibility = View.VISIBLE
                desc2.text = line2
            } else {
                desc2.visibility = View.GONE
            }

            val durationText = ArticleUiMapper.formatMinutes(dto.duration)
            // When formatMinutes yields a blank string the duration label is removed from the
            // layout.
            if (durationText.isNotBlank()) {
                this.duration.visibility = View.VISIBLE
                this.duration.text = durationText
            } else {
                this.duration.visibility = View.GONE
            }

            readBadge.visibility = if (dto.readStatus) View.VISIBLE else View.GONE

            // The listener is replaced on each bind because holders are recycled and must not keep
            // an earlier row's article.
            itemView.setOnClickListener(ItemClickListener(dto, 5, click))
        }
    }

    /** 普通文章卡片 ViewHolder：展示图标、标签、标题、描述、时长。 */
    class CardVH(v: View) : RecyclerView.ViewHolder(v) {
        private val root     = v.findViewById<View>(R.id.root)
        private val iconWrap = v.findViewById<android.widget.FrameLayout>(R.id.icon_wrap)
        private val icon     = v.findViewById<TextView>(R.id.icon_text)
        private val tag      = v.findViewById<TextView>(R.id.tag_text)
        private val title    = v.findViewById<TextView>(R.id.title_text)
        private val desc1    = v.findViewById<TextView>(R.id.desc_line1)
        private val desc2    = v.findViewById<TextView>(R.id.desc_line2)
        private val duration = v.findViewById<TextView>(R.id.duration_text)

        fun bind(ui: ArticleUiMapper.CardUi, read: Boolean, click: (ArticleCardDto) -> Unit) {
            val dto = ui.raw
            root.setBackgroundResource(ui.cardBgRes)
            icon.text = ui.icon
            // Each bind builds fresh drawables, so changing one row's colours cannot affect
            // another row.
            iconWrap.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ui.iconBgColor)
            }
            tag.background = GradientDrawable().apply {
                // GradientDrawable takes this radius in pixels, not dp.
                cornerRadius = 44f
                setColor(ui.tagBgColor)
            }
            tag.text = dto.tagText.orEmpty()
            tag.setTextColor(ui.tagTextColor)
            title.text = dto.title.orEmpty()
            // Read articles get the deeper secondary colour, unread ones the primary text colour.
            title.setTextColor(ContextCompat.getColor(itemView.context, if (read) R.color.textSecondaryDeep else R.color.textPrimary))
            desc1.text = dto.descLine1.orEmpty()

            val line2 = dto.descLine2.orEmpty()
            if (line2.isNotBlank()) {
                desc2.visibility = View.VISIBLE
                desc2.text = line2
            } else {
                desc2.visibility = View.GONE
            }

            if (ui.durationLabel.isNotBlank()) {
                duration.visibility = View.VISIBLE
                duration.text = ui.durationLabel
            } else {
                duration.visibility = View.GONE
            }

            // Passes 4 where FeaturedVH passes 5, with the raw card dto from the mapped UI value.
            itemView.setOnClickListener(ItemClickListener(dto, 4, click))
        }
    }

    /** 分类标题 ViewHolder。 */
    class SectionVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tv = v.findViewById<TextView>(R.id.section_title)
        fun bind(text: String, accent: Boolean) {
            tv.text = text
            tv.setTextColor(ContextCompat.getColor(
                itemView.context,
                if (accent) R.color.colorHighlight else R.color.textTertiary
            ))
        }
    }

    /** 分页底部加载状态 ViewHolder。 */
    class FooterVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tv = v.findViewById<TextView>(R.id.footer_text)
        fun bind(kind: FooterKind) {
            // Both labels come from string resources resolved against the row's context.
            tv.text = when (kind) {
                FooterKind.LOADING -> itemView.context
                    .getString(R.string.knowledge_footer_loading)
                FooterKind.NO_MORE -> itemView.context
                    .getString(R.string.knowledge_footer_no_more)
            }
        }
    }

    /** 空状态 ViewHolder。 */
    class EmptyVH(v: View) : RecyclerView.ViewHolder(v)

    private companion object {
        /**
         * The values only need to be distinct, since they serve solely as RecyclerView view type
         * keys.
         */
        const val TYPE_FEATURED = 0
        const val TYPE_SECTION  = 1
        const val TYPE_CARD     = 2
        const val TYPE_FOOTER   = 3
        const val TYPE_EMPTY    = 4
    }
}
