/*
 * Maps string keys from server data to drawable and colour resource IDs for tags and covers. Any
 * key that is not listed falls to a default: the neutral chip, blue text or the fallback cover.
 */
package com.velnonex.smartdict.book

import com.velnonex.smartdict.R

/**
 * The two tone functions accept the same keys, so a tag's background and text colour stay paired;
 * "gray" maps to the slate resources.
 */
internal object BookDetailRes {
    /** toneKey → 标签背景 drawable。 */
    fun toneBackgroundRes(tone: String): Int = when (tone) {
        "amber"  -> R.drawable.bg_tag_pill_amber
        "pink"   -> R.drawable.bg_tag_pill_pink
        "green"  -> R.drawable.bg_tag_pill_green
        "violet" -> R.drawable.bg_tag_pill_violet
        "gray"   -> R.drawable.bg_tag_pill_slate
        else     -> R.drawable.bg_chip_neutral
    }

    /** toneKey → 标签文字颜色。 */
    fun toneColorRes(tone: String): Int = when (tone) {
        "amber"  -> R.color.sd_amber_600
        "pink"   -> R.color.sd_pink_600
        "green"  -> R.color.sd_green_600
        "violet" -> R.color.sd_violet_600
        "gray"   -> R.color.sd_slate_600
        else     -> R.color.sd_blue_600
    }

    /** coverKey → 封面背景 drawable。 */
    fun coverBackgroundRes(coverKey: String): Int = when (coverKey) {
        "cover-pink"   -> R.drawable.bg_book_detail_cover_pink
        "cover-blue"   -> R.drawable.bg_book_detail_cover_blue
        "cover-green"  -> R.drawable.bg_book_detail_cover_green
        "cover-orange" -> R.drawable.bg_book_detail_cover_orange
        else           -> R.drawable.bg_book_detail_cover_fallback
    }
}
