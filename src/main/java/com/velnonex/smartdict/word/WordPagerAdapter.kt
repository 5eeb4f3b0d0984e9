package com.velnonex.smartdict.word

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class WordPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var size = 0
    private val itemIds = mutableListOf<Long>()

    fun setWords(words: List<WordView>) {
        val oldSize = size
        itemIds.clear()
        itemIds.addAll(words.map { it.wordId })
        size = words.size
        if (oldSize == 0 && size > 0) {
            notifyItemRangeInserted(0, size)
        } else {
            notifyDataSetChanged()
        }
    }

    fun appendWords(count: Int, wordIds: ArrayList<Long>) {
        val insertAt = size
        itemIds.addAll(wordIds)
        // Grows by count, not wordIds.size, so the two are expected to match.
        size += count
        notifyItemRangeInserted(insertAt, count)
    }

    override fun getItemCount() = size

    /**
     * Falls back to the position when size has outrun itemIds.
     */
    override fun getItemId(position: Int): Long =
        if (position in itemIds.indices) itemIds[position] else position.toLong()

    /**
     * Must agree with getItemId, so FragmentStateAdapter keeps fragments whose ids are still
     * listed.
     */
    override fun containsItemId(itemId: Long): Boolean = itemId in itemIds
}
