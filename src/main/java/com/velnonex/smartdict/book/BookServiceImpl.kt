package com.velnonex.smartdict.book

/**
 * Each call returns a new BookFragment. No instance is cached.
 */
object BookServiceImpl : IBookService {
    override fun createFragment(): BookFragment = BookFragment()
}
