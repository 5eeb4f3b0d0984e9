/*
 * Opens article 1 and exercises the detail rows' text selection menu and links. A fake
 * ISearchService records queries. Text is selected with Selection, and each row's
 * customSelectionActionModeCallback is called with a RoboMenuItem id and a no-op action mode. The
 * test checks that one menu item sends the selection to search, that another shows an
 * original/translation dialog, and that a link span starts BrowserActivity with the link as its
 * url extra.
 */
package com.velnonex.smartdict.knowledge

import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.browser.BrowserActivity
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.holder
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.rows
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.waitUntil
import com.velnonex.smartdict.search.ISearchService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KnowledgeSelectionTest {

    /**
     * Collects each query that the fake search service receives during the test.
     */
    private val searched = mutableListOf<String>()

    @Test
    fun selectedTextSearchesAndTranslatesAndLinksOpenTheBrowser() {
        TestServer.start()
        // Registered before launch so that the detail screen's search goes to this recorder.
        ServiceManager.registerService(ISearchService::class.java, object : ISearchService {
            override fun startSearch(context: Context, query: String) { searched += query }
            override fun openSearch(context: Context) = Unit
        })
        val intent = KnowledgeDetailActivity.newIntent(1, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(KnowledgeDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contentList)
        waitUntil { list.adapter!!.itemCount > 0 }
        val rendered = rows(list)

        // Rows are found by their rendered text prefix, and a paragraph row's item view is the
        // TextView itself.
        val paragraph = holder(list, rendered.indexOfFirst { it.startsWith("SmartDict 的复习按钮") }).itemView as TextView
        select(paragraph, "复习按钮")
        // The callback reads the current selection, which is why select runs first.
        paragraph.customSelectionActionModeCallback.onActionItemClicked(FakeActionMode, RoboMenuItem(4097))
        assertEquals(listOf("复习按钮"), searched)

        // An example row is a ViewGroup whose first child holds the sentence.
        val example = (holder(list, rendered.indexOfFirst { it.startsWith("predict →") }).itemView as ViewGroup).getChildAt(0) as TextView
        select(example, "I predict that")
        example.customSelectionActionModeCallback.onActionItemClicked(FakeActionMode, RoboMenuItem(4098))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val result = dialog.window!!.decorView
        // The neutral button becomes visible only after the translation has loaded.
        waitUntil { dialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility == View.VISIBLE }
        assertTrue(textOf(result), textOf(result).contains("【原文】\nI predict that\n\n【译文】\n"))

        val linkRow = holder(list, rendered.indexOfFirst { it.startsWith("拼写和跟读") }).itemView as TextView
        val text = linkRow.text as Spannable
        // The row must hold exactly one ClickableSpan, and clicking it starts the browser screen.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(linkRow)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        assertEquals("https://en.wikipedia.org/wiki/Spaced_repetition", browser.getStringExtra("url"))
    }

    /**
     * Sets the selection to the first occurrence of part, so part must occur in the text.
     */
    private fun select(tv: TextView, part: String) {
        val start = tv.text.indexOf(part)
        Selection.setSelection(tv.text as Spannable, start, start + part.length)
    }

    /**
     * Joins the text of every TextView under view, depth first, with newlines; other views add an
     * empty line.
     */
    private fun textOf(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { textOf(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * A no-op ActionMode whose getters return null, so the callbacks under test must not rely on
     * the mode.
     */
    private object FakeActionMode : ActionMode() {
        override fun setTitle(title: CharSequence?) = Unit
        override fun setTitle(resId: Int) = Unit
        override fun setSubtitle(subtitle: CharSequence?) = Unit
        override fun setSubtitle(resId: Int) = Unit
        override fun setCustomView(view: View?) = Unit
        override fun invalidate() = Unit
        override fun finish() = Unit
        override fun getMenu(): Menu? = null
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): View? = null
        override fun getMenuInflater(): MenuInflater? = null
    }
}
