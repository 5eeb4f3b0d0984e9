/*
 * Pages word cards in a ViewPager2, using each word's wordId as a stable item id. setWords
 * replaces the list and appendWords extends it. getItemId and containsItem use these ids to match
 * existing card fragments to the current words.
 */
package com.velnonex.smartdict.word

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class WordPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var size = 0
    private val itemIds = mutableListOf<Long>()

    fun setWords(words: List<WordView>) {
        val oldSize = size
        itemIds.clear()
        itemIds.addAll(words.map { it.wordId.toLong() })
        size = words.size
        // The first non-empty load is announced as a range insert; every later replacement
        // triggers a full refresh.
        if (oldSize == 0 && size > 0) {
            notifyItemRangeInserted(0, size)
        } else {
            notifyDataSetChanged()
        }
    }

    fun appendWords(count: Int, wordIds: List<Int>) {
        val insertAt = size
        itemIds.addAll(wordIds.map { it.toLong() })
        // The size grows by count, not by wordIds.size.
        size += count
        notifyItemRangeInserted(insertAt, count)
    }

    override fun getItemCount() = size

    /**
     * The fragment gets only its position and reads its word from that.
     */
    override fun createFragment(position: Int): Fragment = WordCardFragment.newInstance(position)

    override fun getItemId(position: Int): Long =
        if (position in itemIds.indices) itemIds[position] else position.toLong()

    override fun containsItem(itemId: Long): Boolean = itemId in itemIds
}
