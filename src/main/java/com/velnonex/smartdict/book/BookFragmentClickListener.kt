/*
 * A View.OnClickListener whose integer action picks one fragment command. 0 and 1 both open
 * feedback. 2 and 3 track a click and open the mistake or favorite word list through IWordService.
 * 4 opens the profile through IUserService. 5 continues learning, 6 starts review, and any other
 * value opens the active book.
 */
package com.velnonex.smartdict.book

import android.view.View
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch

class BookFragmentClickListener(
    val fragment: BookFragment,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> fragment.openFeedback()
            1 -> fragment.openFeedback()
            2 -> {
                BookFragment.trackItemClick("mistake_words", emptyMap())
                val launch = WordListLaunch.mistakeLaunch()
                // If ServiceManager returns null for the service, the click is still tracked but
                // no list opens.
                ServiceManager.getService(IWordService::class.java)?.openWordList(
                    fragment.requireContext(),
                    launch
                )
            }
            3 -> {
                BookFragment.trackItemClick("favorite_words", emptyMap())
                val launch = WordListLaunch.favoriteLaunch()
                ServiceManager.getService(IWordService::class.java)?.openWordList(
                    fragment.requireContext(),
                    launch
                )
            }
            4 -> {
                ServiceManager.getService(IUserService::class.java)?.navigateToProfile(
                    fragment.requireContext()
                )
            }
            5 -> fragment.continueLearning()
            6 -> fragment.startReview()
            else -> fragment.openActiveBook()
        }
    }
}
