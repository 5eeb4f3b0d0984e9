/*
 * Holds the active book and book groups, with half cards defaulting to empty and the review due
 * count to zero.
 */
package com.velnonex.smartdict.book

import com.velnonex.smartdict.network.BookUiMapper

data class BooksTabData(
    val activeBook: BookUiMapper.ActiveBookView,
    val bookGroups: List<BookUiMapper.BookGroupView>,
    val systemHalfCards: List<BookUiMapper.SystemHalfCard> = emptyList(),
    val reviewDueCount: Int = 0
)
