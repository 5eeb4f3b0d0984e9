/*
 * Tests the recognize screen with photos drawn as bitmaps in code and handed over as camera or
 * album results. The screen reads text and objects on the device and, when asked, requests labels
 * from the server. Results are read back from the word and object chip layouts, the clipboard,
 * started activities, and by reflection from the screen's annotations and picked bitmap. Touches
 * are built as MotionEvents, so drag-select on chips and taps on drawn labels go through the
 * views' own touch handling. A proxy IVipService records purchase prompts, and teardown drops the
 * fake services after each test.
 */
package com.velnonex.smartdict.search

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.velnonex.smartdict.R
import com.velnonex.smartdict.RecognizeActivity
import com.velnonex.smartdict.baselib.RecognizeImageRelay
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.model.RecognizedObjectDto
import com.velnonex.smartdict.profile.IVipService
import com.velnonex.smartdict.recognize.FlowLayout
import com.velnonex.smartdict.recognize.RecognizeAnnotationView
import com.velnonex.smartdict.search.SearchTestSupport.dropFakeServices
import com.velnonex.smartdict.search.SearchTestSupport.openSearch
import com.velnonex.smartdict.search.SearchTestSupport.signInNewUser
import com.velnonex.smartdict.search.SearchTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RecognizeScreenTest {

    @Before
    fun setUp() {
        // Each test starts as a newly signed-in user, which is why the recognition quota below
        // starts full.
        signInNewUser()
        // On a device the manifest's ML Kit init provider sets up the context that InputImage needs; Robolectric starts no providers.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = dropFakeServices()

    /** Left half red, right half white. */
    private fun photo(): Bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).apply {
        // The whole bitmap is made white first, then columns 0 to 99 of every row are made red:
        // half of the 200 px width.
        eraseColor(Color.WHITE)
        for (y in 0 until 160) for (x in 0 until 100) setPixel(x, y, Color.RED)
    }

    /** Black text lines on white, and a red square below them when [block]. */
    private fun textPhoto(vararg lines: String, block: Boolean = false): Bitmap =
        Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            val canvas = Canvas(this)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f }
            // Baselines sit at 60 + 60 * i, so with 40 px text the first line is at y 60 and the
            // second at 120.
            lines.forEachIndexed { i, line -> canvas.drawText(line, 20f, 60f + 60 * i, paint) }
            // The square spans x 300 to 440 and y 160 to 300, right of and below the text lines.
            if (block) canvas.drawRect(300f, 160f, 440f, 300f, Paint().apply { color = Color.RED })
        }

    /** Takes a photo from the screen's camera entry, as the camera app would hand it back. */
    private fun takePhoto(screen: Activity, button: Int, bitmap: Bitmap) {
        // The button launches for a result; receiveResult hands back the bitmap in the "data"
        // extra, as a camera app returns its thumbnail.
        screen.findViewById<View>(button).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
    }

    /** From the search screen's photo entry to the recognize screen. */
    private fun openRecognize(bitmap: Bitmap): RecognizeActivity {
        val search = openSearch()
        takePhoto(search, R.id.btn_take_photo, bitmap)
        // The search screen relays the photo and starts the recognize screen; visible() lays the
        // views out, so sizes such as the annotation view's height are real.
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
        // Every proxied call returns null; for showVipPurchase the third argument, the prompt
        // text, is recorded.
        val vip = Proxy.newProxyInstance(IVipService::class.java.classLoader, arrayOf(IVipService::class.java)) { _, m, args ->
            if (m.name == "showVipPurchase") calls += args[2] as String
            null
        } as IVipService
        ServiceManager.registerService(IVipService::class.java, vip)
        return calls
    }

    /**
     * Chip texts in child order, which is reading order.
     */
    private fun chips(screen: RecognizeActivity, flow: Int) =
        screen.findViewById<FlowLayout>(flow).let { f -> (0 until f.childCount).map { (f.getChildAt(it) as TextView).text.toString() } }

    /**
     * Reads the first item of the primary clip; the !! fails if nothing was copied.
     */
    private fun clipboard(screen: RecognizeActivity) =
        (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** A finger drawn across [flow] through the centres of the chips at [indices]. */
    private fun drag(flow: FlowLayout, vararg indices: Int) {
        val t = SystemClock.uptimeMillis()
        // Chip centres are taken from layout bounds in the flow's own coordinates.
        val points = indices.map { flow.getChildAt(it) }.map { (it.left + it.right) / 2f to (it.top + it.bottom) / 2f }
        // Down at the first chip, then one move per chip 20 ms apart, then up after 200 ms; for
        // indices 3, 2, 1 the moves land at 20, 40 and 60 ms.
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0].first, points[0].second, 0))
        points.forEachIndexed { i, (x, y) -> flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * (i + 1), MotionEvent.ACTION_MOVE, x, y, 0)) }
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
    }

    private fun tap(view: View, x: Float, y: Float) {
        // Down and up 50 ms apart at one point, short enough to count as a tap.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * The relayed photo is shown and read on the device: its words become chips that search, can be drag-selected
     * and copied; the red square is among the objects.
     */
    @Test
    fun photoFromTheSearchScreenIsReadIntoWordChipsThatSearchSelectAndCopy() {
        val screen = openRecognize(textPhoto("Hello world", "Copy all words", block = true))
        // The screen takes the relayed bitmap and clears the relay.
        assertNull(RecognizeImageRelay.bitmap)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvPlaceholder).visibility)
        assertTrue(screen.findViewById<RecognizeAnnotationView>(R.id.annotatedView).height > 0)
        assertTrue(screen.shown(R.id.btnZhipu))

        // Recognition runs asynchronously; the text card appears when it is done.
        waitUntil { screen.shown(R.id.cardText) }
        assertEquals(listOf("Hello", "world", "Copy", "all", "words"), chips(screen, R.id.flowText))
        assertTrue(chips(screen, R.id.flowObjects).containsAll(listOf("Square", "Red")))
        assertFalse(screen.shown(R.id.cardTranslation) || screen.shown(R.id.tvError) || screen.shown(R.id.tvProgress))
        assertTrue(screen.shown(R.id.tvHint))

        val flow = screen.findViewById<FlowLayout>(R.id.flowText)
        // Chip 4 is "words"; a click opens search with that keyword.
        flow.getChildAt(4).performClick()
        assertEquals("words", shadowOf(screen).nextStartedActivity.getStringExtra(SearchActivity.EXTRA_INITIAL_KEYWORD))

        // Dragged from "all" back to "world": the copy keeps reading order.
        drag(flow, 3, 2, 1)
        // A selection switches the button to the copy-selected label.
        assertEquals("复制选中", screen.text(R.id.btnCopyWords))
        screen.findViewById<View>(R.id.btnCopyWords).performClick()
        assertEquals("world Copy all", clipboard(screen))

        // A click on the page clears the selection, so the button copies everything again.
        screen.findViewById<View>(R.id.rootScroll).performClick()
        assertEquals("复制全部", screen.text(R.id.btnCopyWords))
        screen.findViewById<View>(R.id.btnCopyWords).performClick()
        // Copy all keeps the lines: words joined by spaces, lines by a newline.
        assertEquals("Hello world\nCopy all words", clipboard(screen))
    }

    /** A photo picked from the album, a PNG file: its Chinese text is translated through the server (文化: culture). */
    @Test
    fun chineseTextInAnAlbumPhotoIsTranslated() {
        // Opened first with the half-red photo, then replaced by an album pick.
        val screen = openRecognize(photo())
        val file = java.io.File(screen.cacheDir, "album.png")
        file.outputStream().use { textPhoto("文化").compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.findViewById<View>(R.id.btnPickPhoto).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        // A file Uri stands as the picker's result, read back as a PNG.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
        waitUntil { screen.shown(R.id.cardTranslation) }
        assertEquals(listOf("文化"), chips(screen, R.id.flowText))
        assertEquals(listOf("culture"), chips(screen, R.id.flowTranslation))
        assertFalse(screen.shown(R.id.tvProgress))
    }

    @Test
    fun serverRecognitionDrawsLabelsThatSearch_untilTheQuotaOpensTheVipSheet() {
        val vipCalls = registerVipCalls()
        val screen = openRecognize(photo())
        // The label shows the remaining server quota, 5 for a new user; the object card means
        // on-device recognition has finished.
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 5 次）" && screen.shown(R.id.cardObjects) }

        val zhipu = screen.findViewById<View>(R.id.btnZhipu)
        zhipu.performClick()
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 4 次）" }
        // The server labels the two halves; sorted because their order is not fixed.
        assertEquals(listOf("white", "red").sorted(), screen.annotations().map { it.word }.sorted())

        // Tapping the drawn "red" label searches that word.
        val view = screen.findViewById<RecognizeAnnotationView>(R.id.annotatedView)
        val red = screen.annotations().single { it.word == "red" }
        // Label positions are fractions of the view, so they are scaled by its width and height to
        // get the tap point.
        tap(view, (red.x * view.width).toFloat(), (red.y * view.height).toFloat())
        val search = shadowOf(screen).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("red", search.getStringExtra(SearchActivity.EXTRA_INITIAL_KEYWORD))

        // Four more clicks use the quota down to 0, five uses in all; the sixth click records a
        // VIP purchase prompt instead.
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
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 5 次）" && screen.shown(R.id.cardObjects) }

        // The click is followed at once by a new photo; the answer still uses one of the quota,
        // but its labels are dropped and the second photo stays the picked one.
        screen.findViewById<View>(R.id.btnZhipu).performClick()
        val second = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        takePhoto(screen, R.id.btnTakePhoto, second)
        waitUntil { screen.text(R.id.btnZhipu) == "使用智谱识别（可用 4 次）" }

        assertEquals(emptyList<RecognizedObjectDto>(), screen.annotations())
        assertSame(second, RecognizeActivity::class.java.getDeclaredField("pickedBitmap").apply { isAccessible = true }.get(screen))
    }
}
