/*
 * Opens article detail screens for a logged-in user and checks that the content rows render. It
 * also checks that reading time, the read mark and the star rating are stored on the server, read
 * through detail(). The read mark must also appear on ArticleReadBus, and the tests advance the
 * main looper's clock to drive the periodic reading-time ticks. The second test checks that an
 * article turns read by itself once 70 % of its recommended time has passed, and that sharing only
 * shows the not-installed toast.
 */
package com.velnonex.smartdict.knowledge

import android.os.Looper
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ArticleReadBus
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.holder
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.rows
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KnowledgeDetailTest {

    @Test
    fun articleRendersAndReadingTimeConfirmReadAndRatingReachTheServer() {
        // Logs in first, so that reading reports are stored under a user.
        KnowledgeTestSupport.login()
        val intent = KnowledgeDetailActivity.newIntent(4, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(KnowledgeDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contentList)
        waitUntil { list.adapter!!.itemCount > 0 }
        val rendered = rows(list)
        // The first row is the header, holding the title and the reading time in minutes.
        assertTrue(rendered[0], rendered[0].contains("词根词缀：dict 家族") && rendered[0].contains("3分钟"))
        assertTrue(rendered.any { it.startsWith("练习：看到 dictate") })
        assertTrue(rendered.any { it.startsWith("本文为 SmartDict 原创内容") })

        // Reading time is ticked every 5 s and sent once it has grown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // Eleven idle seconds let ticks fire at 5 s and 10 s, so the stored time reaches at least
        // 10.
        waitUntil { detail().readDurationSec >= 10 }

        val last = list.adapter!!.itemCount - 1
        // The confirm button sits in the last row, and the rating stars sit in the row before it.
        holder(list, last).itemView.findViewById<android.view.View>(R.id.tvConfirm).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已标记为已读" }
        assertTrue(detail().readStatus)
        // The read article's id must also reach ArticleReadBus, which the list tab reads.
        assertTrue(4 in ArticleReadBus.drainReadIds())
        assertTrue(rows(list).last().startsWith("已读"))

        // Child 3 is the fourth star, which gives a rating of 4.0.
        holder(list, last - 1).itemView.findViewById<LinearLayout>(R.id.llStars).getChildAt(3).performClick()
        waitUntil { detail().rating == 4.0 }
        assertTrue(rows(list)[last - 1].contains("4.0|很有帮助"))
    }

    @Test
    fun articleIsMarkedReadByItselfAt70PercentOfItsDurationAndShareNeedsWeChat() {
        KnowledgeTestSupport.login()
        val intent = KnowledgeDetailActivity.newIntent(5, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(KnowledgeDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contentList)
        waitUntil { list.adapter!!.itemCount > 0 }
        // Sharing without the messaging app installed only shows this toast.
        activity.findViewById<android.view.View>(R.id.btnShare).performClick()
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())

        // 240 s recommended: not yet read after about 160 s, read once past 168 s (70 %), with no toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160))
        waitUntil { detail(5).readDurationSec >= 155 }
        assertTrue(!detail(5).readStatus)
        // 160 s plus 15 s gives 175 s, which is past the 168 s threshold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil { detail(5).readStatus }
        // The latest toast is still the share one, so the automatic read mark showed no toast.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        waitUntil { 5 in ArticleReadBus.drainReadIds() }
    }

    /**
     * Fetches the article's stored state from the server, failing on null; the id defaults to 4.
     */
    private fun detail(id: Int = 4) = runBlocking { ArticleRepository.fetchDetail(id) }!!
}
