/*
 * Describes how a word list is opened: its title, its book, its list mode and a progress filter.
 * The companion holds the allowed mode and filter strings and ready-made launches for favorites
 * and mistakes.
 */
package com.velnonex.smartdict.word

data class WordListLaunch(
    val title: String,
    val bookCode: String = "",
    val sourcePlatform: Boolean = false,
    val listMode: String = MODE_RECENT,
    val filter: String = FILTER_ALL
) {
    /**
     * Either signal counts as favorite; favoriteLaunch sets both, while mistakeLaunch sets
     * neither, so it is false there.
     */
    val isFavorite: Boolean get() = listMode == MODE_FAVORITE || bookCode == BOOK_FAVORITE

    /**
     * Only the filter changes; the title, book and mode carry over.
     */
    fun withFilter(nextFilter: String) = copy(filter = nextFilter)

    companion object {
        const val MODE_RECENT = "recent"
        const val MODE_FAVORITE = "favorite"
        const val MODE_ALL = "all"
        const val FILTER_ALL = "all"
        const val FILTER_NEW = "new"
        const val FILTER_LEARNING = "learning"
        const val FILTER_MASTERED = "mastered"
        const val FILTER_WRONG = "wrong"
        /** 「收藏」入口的学习视图 */
        const val BOOK_FAVORITE = "__favorite__"
        /** 易错词视图 */
        const val BOOK_MISTAKE = "__mistake__"

        fun favoriteLaunch() = WordListLaunch(
            title = "⭐ 我的收藏",
            bookCode = BOOK_FAVORITE,
            listMode = MODE_FAVORITE
        )

        // The mistake view relies on its bookCode; its list mode is the generic MODE_ALL.
        fun mistakeLaunch() = WordListLaunch(
            title = "易错词",
            bookCode = BOOK_MISTAKE,
            listMode = MODE_ALL
        )
    }
}
