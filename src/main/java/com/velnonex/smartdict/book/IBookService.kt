/*
 * Contract with one method that returns a BookFragment instance.
 */
package com.velnonex.smartdict.book

interface IBookService {
    fun createFragment(): BookFragment
}
