/*
 * Singleton IBookService that returns a new BookFragment on each call and starts
 * BookDetailActivity for a given book from the supplied Context.
 */
package com.velnonex.smartdict.book

import android.content.Context

object BookServiceImpl : IBookService {
    override fun createFragment(): BookFragment = BookFragment()

    fun openBookDetail(context: Context, bookCode: String, bookName: String, cover: String) {
        context.startActivity(BookDetailActivity.createIntent(context, bookCode, bookName, cover))
    }
}
