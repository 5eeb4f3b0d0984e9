/*
 * Dispatches on the integer action, with each branch casting target and param to its own types. 0
 * opens a book row's detail from BookFragment, 1 posts a BookRefreshRunnable to the fragment's
 * view, and any other value moves BookDetailActivity to a related book. A wrong target/param
 * pairing throws ClassCastException.
 */
package com.velnonex.smartdict.book

import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.model.BookRelatedItemDto

class BookActionHandler(
    val target: Any,
    val action: Int
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        when (action) {
            0 -> {
                val fragment = target as BookFragment
                val book = param as BookUiMapper.BookRowView
                // Rows with a blank code are ignored, so nothing is tracked or opened.
                if (book.code.isNotBlank()) {
                    BookFragment.trackItemClick(
                        "book_row",
                        BookFragment.buildBookParams(book.id, book.code)
                    )
                    fragment.openBookDetail(book.code, book.name, book.cover)
                }
            }

            1 -> {
                val fragment = target as BookFragment
                val resetToDefault = param as Boolean
                // Nothing is posted when the fragment has no view.
                fragment.view?.post(BookRefreshRunnable(resetToDefault, fragment, 0))
            }

            else -> {
                val activity = target as BookDetailActivity
                val related = param as BookRelatedItemDto
                val nextIntent = BookDetailActivity.createIntent(
                    activity,
                    related.code,
                    related.name,
                    related.cover
                )
                activity.startActivity(nextIntent)
                // Finishing after starting replaces the current detail screen instead of stacking
                // another one.
                activity.finish()
            }
        }
    }
}
