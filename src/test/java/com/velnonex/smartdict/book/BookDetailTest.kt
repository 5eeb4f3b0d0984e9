/*
 * Drives BookDetailActivity against the replacement server with a freshly signed-in user, using a
 * stub IWordService that records which word screens the page asks to open. One test confirms
 * switching the current book, checks the page enters the learning state and that the books tab
 * then shows the new book's mastered count. The other walks the more sheet's word list, stop and
 * reset actions, checking status, button labels, progress and toasts after each. Dialogs, sheets
 * and server loads all arrive asynchronously, so each step polls with waitUntil before clicking or
 * asserting.
 */
package com.velnonex.smartdict.book

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.velnonex.smartdict.R
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.book.BookTestSupport.masterWords
import com.velnonex.smartdict.book.BookTestSupport.signInNewUser
import com.velnonex.smartdict.book.BookTestSupport.waitUntil
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs with the app's own Application class instead of Robolectric's default one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SmartDictApplication::class)
class BookDetailTest {

    /** Records what the detail page asks the word screens to open. */
    private val opened = mutableListOf<String>()
    /**
     * Each call appends a tag to opened, for example "book:ielts_core" when a book is opened, so
     * the tests can check what was asked for and with which code.
     */
    private val wordService = object : IWordService {
        override fun openWordBook(context: Context, bookCode: String, bookName: String, wordId: Int, titleOverride: String) {
            opened += "book:$bookCode"
        }
        override fun openWordList(context: Context, launch: WordListLaunch) {
            opened += "list"
        }
        override fun openWordHome(context: Context) {
            opened += "home"
        }
    }

    /**
     * The stub is registered before each launch, so the page always finds it; the name arguments
     * are empty and the page fills the name from the server, which is why the tests wait on
     * tvBookName.
     */
    private fun openDetail(code: String): BookDetailActivity {
        ServiceManager.registerService(IWordService::class.java, wordService)
        val intent = BookDetailActivity.createIntent(RuntimeEnvironment.getApplication(), code, "", "")
        val controller = Robolectric.buildActivity(BookDetailActivity::class.java, intent)
        // The Material3 theme is set before setup so the Material widgets in the layout can
        // inflate.
        controller.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        return controller.setup().get()
    }

    private fun BookDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Polls until the latest dialog is a showing AlertDialog, since it appears only after
     * asynchronous work, then presses the positive button and returns the dialog so its message
     * can still be checked.
     */
    private fun confirmLatestDialog(): AlertDialog {
        var dialog: AlertDialog? = null
        // The lambda assigns the captured var on each poll, so dialog holds the last one found
        // once the loop ends.
        waitUntil { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog!!
    }

    /** Opens the more sheet from the secondary button and returns its view. */
    private fun BookDetailActivity.openMoreSheet(): View {
        // A sheet closes after any action; wait until the last one has gone.
        waitUntil { supportFragmentManager.findFragmentByTag("book_more") == null }
        // The secondary button opens the sheet through a fragment transaction that runs later, so
        // the sheet is looked up by its tag until its view exists.
        findViewById<View>(R.id.btnSecondary).performClick()
        var sheet: BookDetailMoreBottomSheet? = null
        waitUntil {
            sheet = supportFragmentManager.findFragmentByTag("book_more") as? BookDetailMoreBottomSheet
            sheet?.view != null
        }
        // requireView is safe here because the loop above exits only once the view is non-null.
        return sheet!!.requireView()
    }

    @Test
    fun markCurrentAfterConfirmingTheSwitch_opensLearning_thenStudyShowsOnTheTab() {
        // A different book is made current first, so starting ielts_core needs a switch that must
        // be confirmed.
        signInNewUser()
        runBlocking { BookRepository.setCurrentBook("cet4_core") }
        val detail = openDetail("ielts_core")
        waitUntil { detail.text(R.id.tvBookName) == "雅思核心词汇" }

        assertEquals("未开始", detail.text(R.id.tvStatus))
        // The total word count, 30, comes from the server's data for this book.
        assertEquals("30", detail.text(R.id.tvTotal))
        // The first two of the four audience tags, then "+2 更多" for the other two.
        val chips = detail.findViewById<FlexboxLayout>(R.id.audienceContainer)
        // With four audience tags only two chips are shown, and the last child is the overflow
        // chip counting the remaining two.
        assertEquals("+2 更多", (chips.getChildAt(chips.childCount - 1) as TextView).text.toString())
        assertTrue(detail.findViewById<RecyclerView>(R.id.relatedList).adapter!!.itemCount > 0)
        // Not started: the secondary button is the word list itself.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tvMoreDots).visibility)

        // Starting a book while another is current shows a confirmation first; its message names
        // the current book.
        detail.findViewById<View>(R.id.btnPrimary).performClick()
        val dialog = confirmLatestDialog()
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("大学英语四级核心词汇"))
        // After confirming, the primary label turns to continue and the stub records the open for
        // ielts_core; both are polled because they follow the server call.
        waitUntil { detail.text(R.id.btnPrimary) == "继续学习" && "book:ielts_core" in opened }
        assertEquals("学习中", detail.text(R.id.tvStatus))

        // Three mastered words and a pending refresh flag mean a newly created tab fragment should
        // show 3 of 30 for the new current book.
        masterWords("ielts_core", 3)
        val tabHost = Robolectric.buildActivity(FragmentActivity::class.java)
        tabHost.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        val activity = tabHost.setup().get()
        val tab = BookServiceImpl.createFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val name = tab.requireView().findViewById<TextView>(R.id.book_active_name)
        val progress = tab.requireView().findViewById<TextView>(R.id.book_active_progress_text)
        waitUntil { name.text.toString() == "雅思核心词汇" && progress.text.toString() == "已掌握 3 / 30 词" }
    }

    @Test
    fun stopAndResetFromTheMoreSheet() {
        signInNewUser()
        // toefl_high is current with 2 words mastered, so the page opens in the learning state
        // with 2 / 30 and the dots visible.
        runBlocking { BookRepository.setCurrentBook("toefl_high") }
        masterWords("toefl_high", 2)
        val detail = openDetail("toefl_high")
        waitUntil { detail.text(R.id.tvStatus) == "学习中" }
        assertEquals("继续学习", detail.text(R.id.btnPrimary))
        assertEquals("2 / 30", detail.text(R.id.tvProgressNum))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tvMoreDots).visibility)

        // The sheet's actions reach the activity: the word list first.
        val first = detail.openMoreSheet()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.ll_action_stop).visibility)
        // The restart row calls openWordList, which the stub records as "list".
        first.findViewById<View>(R.id.ll_action_restart).performClick()
        assertEquals("list", opened.last())

        // Stop: only offered for the current book; afterwards the book is no longer current.
        detail.openMoreSheet().findViewById<View>(R.id.ll_action_stop).performClick()
        // Stopping asks for confirmation first; the status changes only after the positive button
        // is pressed.
        confirmLatestDialog()
        waitUntil { detail.text(R.id.tvStatus) == "已结束" }
        assertEquals("设为在学并开始", detail.text(R.id.btnPrimary))
        assertEquals("已结束学习", ShadowToast.getTextOfLatestToast())

        // Reset: progress goes back to zero and the book is not started any more.
        val sheet = detail.openMoreSheet()
        // The stop action is hidden now because this book is no longer current.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.ll_action_stop).visibility)
        // Reset also needs confirmation; afterwards progress is back to 0 / 30 and the dots are
        // hidden as for a book never started.
        sheet.findViewById<View>(R.id.ll_action_delete).performClick()
        confirmLatestDialog()
        waitUntil { detail.text(R.id.tvStatus) == "未开始" }
        assertEquals("0 / 30", detail.text(R.id.tvProgressNum))
        assertEquals("已重置", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tvMoreDots).visibility)
    }
}
