/*
 * Immutable row of a word list: a word's encounter and wrong counts, mastered and favorite flags
 * with their timestamps, and a display badge that starts as NEW.
 */
package com.velnonex.smartdict.word.list

data class WordListItem(
    val id: String,
    val wordId: Int,
    val spell: String,
    val shortDef: String,
    val encounterCount: Int = 0,
    val wrongCount: Int = 0,
    val mastered: Boolean = false,
    val favorite: Boolean = false,
    val learnedAt: String = "",
    val favoriteAt: String = "",
    val badgeKind: BadgeKind = BadgeKind.NEW,
    val badgeText: String = "★ 新词"
) {
    /**
     * Aliases that return the same values as mastered and favorite.
     */
    val isMastered: Boolean get() = mastered
    val isFavorite: Boolean get() = favorite

    companion object {
        /**
         * Builds a new item that differs only in its badge, leaving the given item unchanged.
         */
        fun copyWithBadge(item: WordListItem, kind: BadgeKind, text: String): WordListItem =
            item.copy(badgeKind = kind, badgeText = text)
    }
}
