/*
 * Picks a badge kind and label for a word list item from its review count, wrong count and
 * mastered and favorite flags, with a precedence that depends on the list mode. The two helpers
 * report through setter lambdas and return whether they matched, so withBadge can chain them with
 * ! and &&. The chosen pair is returned through WordListItem.copyWithBadge. If no branch matches,
 * the item keeps the NEW default.
 */
package com.velnonex.smartdict.word.list

object WordListBadge {

    fun withBadge(item: WordListItem, listMode: String): WordListItem {
        val review = item.encounterCount
        val wrong = item.wrongCount
        var kind = BadgeKind.NEW
        var text = "★ 新词"
        when (listMode) {
            "mastered" -> {
                // In mastered mode, a review count beats favorite. MASTERED appears only when
                // review is 0 and the word is not a favorite.
                if (!tryReviewCount(review, { kind = it }, { text = it }) &&
                    !tryFavorite(item, { kind = it }, { text = it })
                ) {
                    kind = BadgeKind.MASTERED
                    text = "✓ 已掌握"
                }
            }
            "favorite" -> {
                if (item.isMastered) {
                    kind = BadgeKind.MASTERED
                    text = "✓ 已掌握"
                } else {
                    tryReviewCount(review, { kind = it }, { text = it })
                }
            }
            "mistake" -> {
                // Mistake mode ranks wrong count first, so wrongCount 3 shows WRONG even on a
                // mastered word.
                if (wrong >= 1) {
                    kind = BadgeKind.WRONG
                    text = "错误 $wrong 次"
                } else if (item.isMastered) {
                    kind = BadgeKind.MASTERED
                    text = "✓ 已掌握"
                } else if (!tryReviewCount(review, { kind = it }, { text = it })) {
                    tryFavorite(item, { kind = it }, { text = it })
                }
            }
            else -> {
                if (item.isMastered) {
                    kind = BadgeKind.MASTERED
                    text = "✓ 已掌握"
                } else if (!tryReviewCount(review, { kind = it }, { text = it })) {
                    tryFavorite(item, { kind = it }, { text = it })
                }
            }
        }
        return WordListItem.copyWithBadge(item, kind, text)
    }

    /**
     * A review count of 2 or more gives MULTI with the number. A count of 1 gives ONCE. Anything
     * lower returns false and leaves kind and text untouched.
     */
    private inline fun tryReviewCount(
        review: Int,
        onKind: (BadgeKind) -> Unit,
        onText: (String) -> Unit,
    ): Boolean = when {
        review >= 2 -> {
            onKind(BadgeKind.MULTI)
            onText("背诵 $review 次")
            true
        }

        review == 1 -> {
            onKind(BadgeKind.ONCE)
            onText("背诵 1 次")
            true
        }

        else -> false
    }

    private inline fun tryFavorite(
        item: WordListItem,
        onKind: (BadgeKind) -> Unit,
        onText: (String) -> Unit,
    ): Boolean = if (item.isFavorite) {
        onKind(BadgeKind.FAVORITE)
        onText("★ 收藏")
        true
    } else {
        false
    }
}
