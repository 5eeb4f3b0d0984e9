/*
 * Shows the knowledge tab inside MainActivity without a login, then walks through its list. It
 * pages to the end and opens an article from a card, checking the Intent it sends. It marks that
 * article read through ArticleReadBus and checks that the card moves into the read section on
 * resume. A later login must reload the list for a user who has not read it.
 */
package com.velnonex.smartdict.knowledge

import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.baselib.util.ArticleReadBus
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.rows
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KnowledgeListTest {

    @Test
    fun tabListsPagesOpensDetailAndMovesReadArticles() {
        TestServer.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.showTab(2)
        // The tab's fragment is found by the tag "main_tab_2" once its view exists.
        waitUntil { main.supportFragmentManager.findFragmentByTag("main_tab_2")?.view != null }
        val fragment = main.supportFragmentManager.findFragmentByTag("main_tab_2") as KnowledgeListFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.knowledge_list)
        // The loading footer at the end shows that the first page has been rendered.
        waitUntil { rows(list).lastOrNull() == "加载中…" }

        // Page 1: the featured article, then three unread cards (newest first) and the paging footer.
        val page1 = rows(list)
        assertTrue(page1[0], page1[0].contains("三个方法，让单词记得更久"))
        assertEquals("未读", page1[1])
        assertTrue(page1[2].contains("雅思写作常用连接词") && page1[2].contains("4分钟"))
        assertTrue(page1[4].contains("一分钟看懂英语重音"))

        // Requests the next page, after which the footer says there is nothing more.
        fragment.loadPage(false, false)
        waitUntil { rows(list).last() == "没有更多了" }
        assertTrue(rows(list).any { it.contains("听力训练：校园广播") })

        // A card opens its article.
        KnowledgeTestSupport.holder(list, 4).itemView.performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(KnowledgeDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(3, detail.getIntExtra("articleId", 0))

        // Read in the detail meanwhile: back on the tab it sits in the read section.
        ArticleReadBus.markRead(3)
        // Pausing and resuming lets the tab pick up the id posted on the bus.
        controller.pause().resume()
        val after = rows(list)
        // The read section starts at the "已读" header row.
        val readAt = after.indexOf("已读")
        assertTrue(after.toString(), readAt > 0 && after[readAt + 1].contains("一分钟看懂英语重音"))
        assertTrue(after.subList(0, readAt).none { it.contains("一分钟看懂英语重音") })

        // A login reloads the tab for that user, who has not read it.
        KnowledgeTestSupport.login()
        waitUntil {
            val r = rows(list)
            // Without a read header, the whole list counts as unread.
            val readSection = r.indexOf("已读").takeIf { it >= 0 } ?: r.size
            r.indexOfFirst { it.contains("一分钟看懂英语重音") } in 0 until readSection
        }
    }
}
