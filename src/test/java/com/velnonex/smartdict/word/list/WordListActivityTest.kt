/*
 * Runs the word-list screen against the replacement server. The @Before step fixes one user's
 * study state. Each test then opens a list through WordListTestSupport.open with a WordListLaunch
 * and compares what the adapter binds, as rows and spells, with the spells in w. Expectations name
 * words by their index in w rather than by spelling, so they follow whatever words the server's
 * cet4_core holds. Books larger than one page, or missing at first, are added to the running
 * server through StubTestBooks.
 */
package com.velnonex.smartdict.word.list

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.word.WordLearnActivity
import com.velnonex.smartdict.word.WordListLaunch
import com.velnonex.smartdict.word.list.WordListTestSupport.bind
import com.velnonex.smartdict.word.list.WordListTestSupport.list
import com.velnonex.smartdict.word.list.WordListTestSupport.open
import com.velnonex.smartdict.word.list.WordListTestSupport.rows
import com.velnonex.smartdict.word.list.WordListTestSupport.spells
import com.velnonex.smartdict.word.list.WordListTestSupport.text
import com.velnonex.smartdict.word.list.WordListTestSupport.waitLoaded
import com.velnonex.smartdict.word.list.WordListTestSupport.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubTestBooks

/**
 * The word lists against the replacement server, for a user who studied ten words of cet4_core today:
 * w0 answered wrong three times (a mistake), w1 mastered, w1, w2 and the unstudied w20 favorited.
 */
@RunWith(RobolectricTestRunner::class)
class WordListActivityTest {
    /**
     * Holds the (id, spell) pairs of cet4_core in book order and is refilled before each test.
     */
    private lateinit var w: List<Pair<Int, String>>
    /**
     * Shared by three tests: the words studied, newest first, with no filter.
     */
    private val recent = WordListLaunch(title = "最近背过", listMode = "recent")

    @Before
    fun studySomeWords() {
        WordListTestSupport.signInNewUser()
        w = WordListTestSupport.bookWords("cet4_core")
        // Each of the first ten words gets one correct answer first. So w0 ends with one correct
        // and three wrong answers, and the mistake list still shows 错误 3 次.
        for (i in 0..9) WordListTestSupport.study(w[i].first, correct = true)
        WordListTestSupport.study(w[0].first, correct = false, times = 3)
        WordListTestSupport.master(w[1].first)
        // w20 is not among the ten studied words, so it is the favorite that stays new. The ★ 新词
        // badge and the third filter chip both pick it.
        for (i in listOf(1, 2, 20)) WordListTestSupport.favorite(w[i].first)
    }

    private fun spell(i: Int) = w[i].second

    @Test
    fun eachListShowsItsWordsAndCount_errorPanelRetries() {
        val mistakes = open(WordListLaunch.mistakeLaunch())
        assertEquals(listOf(spell(0)), spells(mistakes))
        assertEquals("共 1 个单词", text(mistakes, R.id.tv_count))
        assertTrue(rows(mistakes).any { it.contains(spell(0)) && it.endsWith("错误 3 次") })

        assertEquals(setOf(spell(1), spell(2), spell(20)), spells(open(WordListLaunch.favoriteLaunch())).toSet())
        // The mastered filter on the recent list leaves only w1.
        assertEquals(listOf(spell(1)), spells(open(WordListLaunch("已掌握", listMode = "recent").withFilter("mastered"))))
        assertEquals("共 10 个单词", text(open(recent), R.id.tv_count))

        // The book list covers all 34 words of cet4_core, fewer than one page of 200. It therefore
        // matches w, which was read as a single page, row for row.
        val book = open(WordListLaunch("四级", "cet4_core", true, "all"))
        assertEquals("共 34 个单词", text(book, R.id.tv_count))
        assertEquals(w.map { it.second }, spells(book))

        // A book the server doesn't know: the error panel with its message; once the book exists, a tap reloads.
        val missing = open(WordListLaunch("新书", "wl_late_book", true, "all"))
        val panelError = missing.findViewById<View>(R.id.panel_error)
        assertEquals(View.VISIBLE, panelError.visibility)
        assertTrue(text(missing, R.id.tv_error).contains("wl_late_book"))
        // The book appears only after the failed load, so the tap must send a new request.
        // wl_late_book gets three words, pg001 to pg003.
        StubTestBooks.addBook(TestServer.start(), "wl_late_book", 3)
        panelError.performClick()
        waitLoaded(missing)
        assertEquals(View.GONE, panelError.visibility)
        assertEquals(listOf("pg001", "pg002", "pg003"), spells(missing))
    }

    @Test
    fun moreThan200WordsLoadPageByPage() {
        StubTestBooks.addBook(TestServer.start(), "wl_big_book", 250)
        val activity = open(WordListLaunch("大词书", "wl_big_book", true, "all"))
        // 250 words exceed one page of 200. The first load shows 200 word rows, and the footer row
        // asks for more.
        assertEquals("共 250 个单词", text(activity, R.id.tv_count))
        assertEquals(200, spells(activity).size)
        assertEquals("上滑加载更多", rows(activity).last())

        val list = list(activity)
        // The list gets a laid-out size of 1080 by 1800 first, so the huge scroll reaches its last
        // rows and the next page is fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1800)
        list.scrollBy(0, 1_000_000)
        waitUntil { spells(activity).size == 250 }
        // Both pages together give pg001 to pg250 in order, so the second page neither repeats nor
        // skips a word at the seam.
        assertEquals((1..250).map { "pg%03d".format(it) }, spells(activity))
        assertEquals("没有更多了", rows(activity).last())
    }

    @Test
    fun searchFiltersOnTheServerAndClears() {
        val activity = open(recent)
        activity.findViewById<EditText>(R.id.et_search).setText(spell(3))
        // Moves the main looper clock 400 ms forward, so delayed work posted by the text change
        // runs before the load is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitLoaded(activity)
        assertEquals(listOf(spell(3)), spells(activity))

        activity.findViewById<View>(R.id.btn_clear_search).performClick()
        waitLoaded(activity)
        assertEquals("共 10 个单词", text(activity, R.id.tv_count))
    }

    @Test
    fun timeSortGroupsByDayAndCollapses_alphaSortHasLetterHeadersAndIndex() {
        val activity = open(recent)
        var rows = rows(activity)
        // Sorted by time, the ten words fall under one 今天 header whose row ends with the count and
        // a fold arrow. Only six words are listed under it. With the header at row 0 and words at
        // rows 1 to 6, row 7 says the other 4 are left out.
        assertTrue(rows[0], rows[0].startsWith("今天|"))
        assertTrue(rows[0], rows[0].endsWith("10个单词|▾"))
        assertEquals(6, spells(activity).size)
        assertEquals("还有 4 个单词未列出", rows[7])

        // Tapping the header folds the day, leaving only the header and the end footer.
        bind(list(activity), 0).itemView.findViewById<View>(R.id.wldHead).performClick()
        assertEquals(listOf("今天", "没有更多了"), rows(activity).map { it.substringBefore("|") })

        activity.findViewById<View>(R.id.btn_sort_alpha).performClick()
        waitLoaded(activity)
        val studied = (0..9).map { spell(it) }
        val letters = studied.map { it.first().uppercase() }.toSortedSet()
        rows = rows(activity)
        // Alphabetic order puts a header row ending in " 词" before each first letter found among
        // the ten words, in letter order.
        assertEquals(letters.toList(), rows.filter { it.endsWith(" 词") }.map { it.substringBefore("|") })
        // The cap of six words holds per letter group too, which take(6) mirrors on the expected
        // side.
        assertEquals(studied.sortedBy { it.lowercase() }.groupBy { it.first().uppercase() }.values.flatMap { it.take(6) }, spells(activity))
        val index = activity.findViewById<LinearLayout>(R.id.alpha_index)
        assertEquals(View.VISIBLE, index.visibility)
        val shown = (0 until index.childCount).map { (index.getChildAt(it) as TextView).text.toString() }
        // The side index lists every letter from A to Z, not only the ones that occur.
        assertTrue(shown.containsAll(letters) && shown.containsAll(('A'..'Z').map { it.toString() }))
    }

    @Test
    fun favoriteFilterChips() {
        val activity = open(WordListLaunch.favoriteLaunch())
        val chips = activity.findViewById<LinearLayout>(R.id.filter_chips)
        assertEquals(listOf("全部", "已掌握", "学习中", "新词", "易错"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        // Chips 1 to 3 each keep one favorite: w1 is mastered, w2 is studied but not mastered, and
        // w20 was never studied.
        for ((chip, expected) in listOf(1 to spell(1), 2 to spell(2), 3 to spell(20))) {
            chips.getChildAt(chip).performClick()
            waitLoaded(activity)
            assertEquals(listOf(expected), spells(activity))
        }
        // No favorite was answered wrong, since w0 is not favorited, so the 易错 chip shows the
        // empty panel.
        chips.getChildAt(4).performClick()
        waitLoaded(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panel_empty).visibility)
        assertEquals("还没有收藏的单词", text(activity, R.id.tv_empty))
    }

    @Test
    fun tappingAWordOpensTheLearningScreenInListModeWithBadges() {
        val activity = open(WordListLaunch.favoriteLaunch())
        val rows = rows(activity)
        for ((i, badge) in listOf(1 to "✓ 已掌握", 2 to "背诵 1 次", 20 to "★ 新词")) {
            // Favorite rows start with the star and end with the status badge. w2's single correct
            // answer shows as 背诵 1 次.
            assertTrue(rows.toString(), rows.any { it.startsWith("★|${spell(i)}|") && it.endsWith("|$badge") })
        }

        val shown = spells(activity)
        val list = list(activity)
        // The adapter position of w2's row is found by binding each position, not taken from its
        // index in shown.
        val pos = (0 until list.adapter!!.itemCount).first { bind(list, it).itemView.findViewById<TextView?>(R.id.wlwSpell)?.text == spell(2) }
        bind(list, pos).itemView.performClick()
        // Robolectric only records the started activity, so the intent is read back from the
        // application's shadow.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WordLearnActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("listMode", false))
        val ids = intent.getIntArrayExtra("listWordIds")!!.toList()
        // The learning screen gets the ids of the listed words in list order, the tapped word's
        // index in that list, and one mastered flag per word, true only for w1.
        assertEquals(shown.map { s -> w.first { it.second == s }.first }, ids)
        assertEquals(shown.indexOf(spell(2)), intent.getIntExtra("listStart", -1))
        assertEquals(shown.map { s -> s == spell(1) }, intent.getBooleanArrayExtra("listMastered")!!.toList())
    }
}
