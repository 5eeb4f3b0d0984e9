/*
 * Checks the books tab fragment from BookServiceImpl hosted in a bare FragmentActivity, with cet6
 * set as current for a new user. The active card must show that book with zero progress, and the
 * list must leave it out and group the rest under cover family headers. Tapping a book row starts
 * BookDetailActivity with that book's code, and after words are mastered a pause and resume of the
 * host refreshes the progress and percent. The percent label is also checked under a locale that
 * writes decimals with a comma.
 */
package com.velnonex.smartdict.book

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.book.BookTestSupport.masterWords
import com.velnonex.smartdict.book.BookTestSupport.signInNewUser
import com.velnonex.smartdict.book.BookTestSupport.waitUntil
import com.velnonex.smartdict.network.BookUiMapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = SmartDictApplication::class)
class BooksTabTest {

    @Test
    fun tabShowsCurrentBookAndOthersByCoverFamily_rowOpensDetail_progressRefreshesAfterStudy() {
        signInNewUser()
        // The current book decides the active card and is the one left out of the list below.
        runBlocking { BookRepository.setCurrentBook("cet6") }
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        val activity = controller.setup().get()
        val fragment = BookServiceImpl.createFragment()
        // commitNow attaches the fragment at once, so requireView is available right after.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val root = fragment.requireView()
        val list = root.findViewById<RecyclerView>(R.id.book_list)
        fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
        // The list and the active card fill from the server asynchronously, so both are polled
        // together.
        waitUntil { list.adapter!!.itemCount > 0 && text(R.id.book_active_name) == "大学英语六级高频词" }

        assertEquals(View.GONE, root.findViewById<View>(R.id.book_login_hint).visibility)
        assertEquals("已掌握 0 / 30 词", text(R.id.book_active_progress_text))
        assertEquals(View.GONE, root.findViewById<View>(R.id.book_active_review).visibility)
        assertEquals("易错词", text(R.id.book_mistake_title))
        assertEquals("我的收藏", text(R.id.book_favorite_title))

        // The current book is left out of the list; the rest are grouped under their cover family.
        val adapter = list.adapter!!
        // A holder is created and bound for every position directly, so each row is read whether
        // or not it is attached to the RecyclerView.
        val holders = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
        }
        val lines = holders.map {
            (it.itemView.findViewById<TextView>(R.id.tv_group_title) ?: it.itemView.findViewById(R.id.tv_name)).text.toString()
        }
        // Headers and book rows alternate, one family title before its book, and cet6 is absent;
        // index 3 is therefore the IELTS book row tapped next.
        assertEquals(listOf("CET4", "大学英语四级核心词汇", "IELTS", "雅思核心词汇", "TOEFL", "托福高频词汇"), lines)

        // The row click starts the detail screen, which Robolectric records instead of launching.
        holders[3].itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, started.component!!.className)
        assertEquals("ielts_core", started.getStringExtra("code"))

        // Studying elsewhere flags the tab; coming back refreshes only the progress.
        masterWords("cet6", 3)
        // masterWords flagged a pending refresh; pausing and resuming the host is what lets the
        // tab act on it.
        controller.pause().resume()
        waitUntil { text(R.id.book_active_progress_text) == "已掌握 3 / 30 词" }
        // 3 of 30 mastered is 0.1, shown as "10%".
        assertEquals("10%", text(R.id.book_active_percent))

        // A device whose locale writes decimals with a comma gets the same label.
        val locale = Locale.getDefault()
        // German formatting writes decimals with a comma; the label must still read "10%", and the
        // default locale is restored in finally so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try { assertEquals("10%", BookUiMapper.formatPercent(0.1)) } finally { Locale.setDefault(locale) }
    }
}
