/*
 * Forwards ViewPager2 page-selection events to the activity's onPageSelected, passing the position
 * unchanged.
 */
package com.velnonex.smartdict.word

import androidx.viewpager2.widget.ViewPager2

class WordLearnActivityBindViews3(private val activity: WordLearnActivity) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.onPageSelected(position)
    }
}
