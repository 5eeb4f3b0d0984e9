package com.velnonex.smartdict.search

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.RecognizeActivity
import com.velnonex.smartdict.baselib.RecognizeImageRelay
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.model.RecognizedObjectDto
import com.velnonex.smartdict.profile.IVipService
import com.velnonex.smartdict.recognize.RecognizeAnnotationView
import com.velnonex.smartdict.search.SearchTestSupport.dropFakeServices
import com.velnonex.smartdict.search.SearchTestSupport.openSearch
import com.velnonex.smartdict.search.SearchTestSupport.signInNewUser
import com.velnonex.smartdict.search.SearchTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RecognizeScreenTest {

    @Before
    fun setUp() {
        signInNewUser()
    }

    @After
    fun tearDown() = dropFakeServices()

    /** Left half red, right half white. */
    private fun photo(): Bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        for (y in 0 until 160) for (x in 0 until 100) setPixel(x, y, Color.RED)
    }

    /** Takes a photo from the screen's camera entry, as the camera app would hand it back. */
    private fun takePhoto(screen: Activity, button: Int, bitmap: Bitmap) {
        screen.findViewById<View>(button).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
    }

    /** From the search screen's photo entry to the recognize screen. */
    private fun openRecognize(bitmap: Bitmap): RecognizeActivity {
        val search = openSearch()
        takePhoto(search, R.id.btn_take_photo, bitmap)
        val next = shadowOf(search).nextStartedActivity
        assertEquals("com.velnonex.smartdict.RecognizeActivity", next.component!!.className)
        return Robolectric.buildActivity(RecognizeActivity::class.java, next).setup().visible().get()
    }

    private fun RecognizeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun RecognizeActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Suppress("UNCHECKED_CAST")
    private fun RecognizeActivity.annotations() =
        RecognizeActivity::class.java.getDeclaredField("annotations").apply { isAccessible = true }.get(this) as List<RecognizedObjectDto>

    private fun registerVipCalls(): MutableList<String> {
        val calls = mutableListOf<String>()
        val vip = Proxy.newProxyInstance(IVipService::class.java.classLoader, arrayOf(IVipService::class.java)) { _, m, args ->
            if (m.name == "showVipPurchase") calls += args[2] as String
            null
        } as IVipService
        ServiceManager.registerService(IVipService::class.java, vip)
        return calls
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * The relayed photo is shown and analysed on the device. ML Kit's text recognizer needs the context that
     * its init provider sets up and a native model, neither of which runs under Robolectric, so the analysis
     * fails here and the screen shows its failure message.
     */
    @Test
    fun photoFromTheSearchScreenIsShownAndAnalysed_failureShowsItsMessage() {
        val bitmap = photo()
        val screen = openRecognize(bitmap)
        assertNull(RecognizeImageRelay.bitmap)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvPlaceholder).visibility)
        assertTrue(screen.findViewById<RecognizeAnnotationView>(R.id.annotatedView).height > 0)
        assertTrue(screen.shown(R.id.btnZhipu))

        waitUntil { screen.shown(R.id.tvError) }
        assertEquals("本地识别失败，请重试", screen.text(R.id.tvError))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvProgress).visibility)
        for (card in listOf(R.id.cardText, R.id.cardObjects, R.id.cardTranslation)) assertTrue(!screen.shown(card))
    }

    @Test
    fun serverRecognitionDrawsLabelsThatSearch_untilTheQuotaOpensTheVipSheet() {
        val vipCalls = registerVipCalls()
        val screen = openRecognize(photo())
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 5 次）" && screen.shown(R.id.tvError) }

        val zhipu = screen.findViewById<View>(R.id.btnZhipu)
        zhipu.performClick()
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 4 次）" }
        assertEquals(listOf("white", "red").sorted(), screen.annotations().map { it.word }.sorted())

        // Tapping the drawn "red" label searches that word.
        val view = screen.findViewById<RecognizeAnnotationView>(R.id.annotatedView)
        val red = screen.annotations().single { it.word == "red" }
        tap(view, (red.x * view.width).toFloat(), (red.y * view.height).toFloat())
        val search = shadowOf(screen).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("red", search.getStringExtra(SearchActivity.EXTRA_INITIAL_KEYWORD))

        for (left in 3 downTo 0) {
            zhipu.performClick()
            waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 $left 次）" }
        }
        assertEquals(emptyList<String>(), vipCalls)
        zhipu.performClick()
        assertEquals(listOf("开通 VIP 无限识图"), vipCalls)
    }

    @Test
    fun aNewPhotoTakenWhileTheServerAnswersGetsNoLabels() {
        val screen = openRecognize(photo())
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 5 次）" && screen.shown(R.id.tvError) }

        screen.findViewById<View>(R.id.btnZhipu).performClick()
        val second = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        takePhoto(screen, R.id.btnTakePhoto, second)
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 4 次）" }

        assertEquals(emptyList<RecognizedObjectDto>(), screen.annotations())
        assertSame(second, RecognizeActivity::class.java.getDeclaredField("pickedBitmap").apply { isAccessible = true }.get(screen))
    }
}
