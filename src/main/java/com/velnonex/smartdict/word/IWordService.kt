package com.velnonex.smartdict.word

import android.content.Context

interface IWordService {
    /** Every argument except context has a default; bookCode and titleOverride default to empty. */
    fun openWordBook(
        context: Context,
        bookCode: String = "",
        bookName: String = "背单词",
        wordId: Int = 0,
        titleOverride: String = ""
    )
    fun openWordList(context: Context, launch: WordListLaunch)
    fun openWordHome(context: Context)
}
