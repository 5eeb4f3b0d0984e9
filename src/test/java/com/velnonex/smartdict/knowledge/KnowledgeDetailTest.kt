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
        KnowledgeTestSupport.login()
        val intent = KnowledgeDetailActivity.newIntent(4, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(KnowledgeDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contentList)
        waitUntil { list.adapter!!.itemCount > 0 }
        val rendered = rows(list)
        assertTrue(rendered[0], rendered[0].contains("词根词缀：dict 家族") && rendered[0].contains("3分钟"))
        assertTrue(rendered.any { it.startsWith("练习：看到 dictate") })
        assertTrue(rendered.any { it.startsWith("本文为 SmartDict 原创内容") })

        // Reading time is ticked every 5 s and sent once it has grown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitUntil { detail().readDurationSec >= 10 }

        val last = list.adapter!!.itemCount - 1
        holder(list, last).itemView.findViewById<android.view.View>(R.id.tvConfirm).performClick()
        waitUntil { detail().readStatus }
        assertEquals("已标记为已读", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf(4), ArticleReadBus.drainReadIds())
        assertTrue(rows(list).last().startsWith("已读"))

        holder(list, last - 1).itemView.findViewById<LinearLayout>(R.id.llStars).getChildAt(3).performClick()
        waitUntil { detail().rating == 4.0 }
        assertTrue(rows(list)[last - 1].contains("4.0|很有帮助"))
    }

    private fun detail() = runBlocking { ArticleRepository.fetchDetail(4) }!!
}
