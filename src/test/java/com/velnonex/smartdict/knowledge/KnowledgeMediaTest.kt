/*
 * Drives the detail screen's media against the test server's media URLs. For audio, a
 * ShadowMediaPlayer entry is registered and a KnowledgeAudioService is created in the test and
 * bound to the activity. The card's play intent is then delivered to that service by hand, and the
 * test checks the state, the foreground notification and the card controls. For video, it checks
 * that the article's URL is set on the VideoView and that the placeholder is hidden.
 */
package com.velnonex.smartdict.knowledge

import android.content.ComponentName
import android.view.View
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.holder
import com.velnonex.smartdict.knowledge.KnowledgeTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class KnowledgeMediaTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun audioCardPlaysThroughTheServiceWithItsNotification() {
        val url = TestServer.start().baseUrl() + "media/campus-radio.mp3"
        // Registers a 150,000 ms duration with no preparation delay, so the shadow player can
        // prepare this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(150_000, 0))
        val service = Robolectric.buildService(KnowledgeAudioService::class.java).create()
        // Binding from the activity then returns this service's binder, so the card and the checks
        // share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, KnowledgeAudioService::class.java), service.get().onBind(null))

        val intent = KnowledgeDetailActivity.newIntent(2, app)
        val activity = Robolectric.buildActivity(KnowledgeDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contentList)
        waitUntil { list.adapter!!.itemCount > 0 }
        val card = holder(list, 0).itemView
        assertEquals("听力训练：校园广播", card.findViewById<android.widget.TextView>(R.id.audioTitle).text.toString())

        card.findViewById<View>(R.id.audioToggle).performClick()
        var play: android.content.Intent? = null
        // The service is bound first (onStart); the play request comes after the URL is signed.
        waitUntil { play = shadowOf(activity).nextStartedService; play?.action == KnowledgeAudioService.ACTION_PLAY }
        assertEquals(url, play!!.getStringExtra("url"))
        // The started-service Intent is only recorded, so the test passes it to the service itself
        // with flags 0 and start id 1.
        service.withIntent(play).startCommand(0, 1)
        waitUntil { service.get().engine.isPlaying() }

        assertEquals(AudioPlayerController.State.PLAYING, service.get().getLastState())
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("听力训练：校园广播", shadowOf(notification).contentTitle.toString())
        // The notification must offer back 15 s, pause and forward 15 s, in that order.
        assertEquals(listOf("后退15秒", "暂停", "前进15秒"), notification.actions.map { it.title.toString() })
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.audioPauseIcon).visibility)

        // The card's buttons drive the same player: +15 s, then pause.
        card.findViewById<View>(R.id.audioFwd15).performClick()
        // The forward button moves the position by 15,000 ms from wherever playback was.
        waitUntil { service.get().engine.currentPosition() >= 15_000 }
        card.findViewById<View>(R.id.audioToggle).performClick()
        // Pausing stops the engine at once, but the card's icon switch is awaited because it
        // follows later.
        assertFalse(service.get().engine.isPlaying())
        assertEquals(AudioPlayerController.State.PAUSED, service.get().getLastState())
        waitUntil { card.findViewById<View>(R.id.audioPlayIcon).visibility == View.VISIBLE }
    }

    @Test
    fun videoArticlePreparesItsUrlInTheVideoView() {
        val url = TestServer.start().baseUrl() + "media/word-stress.mp4"
        val intent = KnowledgeDetailActivity.newIntent(3, app)
        val activity = Robolectric.buildActivity(KnowledgeDetailActivity::class.java, intent).setup().get()
        val video = activity.findViewById<VideoView>(R.id.videoView)
        // Waits for the URL to reach the VideoView, since it arrives after the detail loads.
        waitUntil { shadowOf(video).videoURIString != null }
        assertEquals(url, shadowOf(video).videoURIString)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.videoContainer).visibility)
        assertEquals(View.VISIBLE, video.visibility)
        // Once a URL is set, the container and the video are shown and the placeholder is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.videoPlaceholder).visibility)
    }
}
