/*
 * Opens the word learning and word list screens, passing each choice as intent extras. Before a
 * learning or review screen opens, it records the active book and a start action through
 * ApmTracker. A positive wordId means one word, and otherwise the target is a whole book.
 * openWordHome reuses the learn screen in review mode.
 */
package com.velnonex.smartdict.word

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.velnonex.smartdict.baselib.apm.ApmTracker

object WordServiceImpl : IWordService {
    override fun openWordBook(context: Context, bookCode: String, bookName: String, wordId: Int, titleOverride: String) {
        // A positive id logs the id as the action detail. For example, wordId=42 with a blank book
        // code and name sets the active book to ("", "word_detail").
        if (wordId > 0) {
            ApmTracker.trackAction("word_learn_start", "wordId=$wordId")
            if (bookCode.isNotBlank()) {
                ApmTracker.setActiveBook(bookCode, bookName)
            } else {
                ApmTracker.setActiveBook("", bookName.ifBlank { "word_detail" })
            }
        } else {
            // A zero or negative id treats the request as a whole book and logs the book code as
            // the detail.
            ApmTracker.setActiveBook(bookCode = bookCode, bookName = bookName)
            ApmTracker.trackAction("word_learn_start", bookCode)
        }
        val intent = Intent(context, WordLearnActivity::class.java).apply {
            putExtra("bookCode", bookCode)
            putExtra("bookName", bookName)
            putExtra("wordId", wordId)
            putExtra("titleOverride", titleOverride)
            // A push action passes the application context, which needs a task of its own.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * The list request's fields go straight into extras, with no tracking.
     */
    override fun openWordList(context: Context, launch: WordListLaunch) {
        context.startActivity(
            Intent(context, WordListActivity::class.java).apply {
                putExtra("title", launch.title)
                putExtra("bookCode", launch.bookCode)
                putExtra("sourcePlatform", launch.sourcePlatform)
                putExtra("listMode", launch.listMode)
                putExtra("filter", launch.filter)
            },
        )
    }

    override fun openWordHome(context: Context) {
        ApmTracker.trackAction("word_review_start", "review")
        context.startActivity(
            Intent(context, WordLearnActivity::class.java).apply {
                // Review mode sends no book code or word id, only the flag and a fixed display
                // name.
                putExtra("reviewMode", true)
                putExtra("bookName", "复习")
            },
        )
    }
}
