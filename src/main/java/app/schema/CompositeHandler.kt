/*
 * Bundles many unrelated callbacks into one class: an instance carries an integer kind and an
 * untyped target, and most interface methods cast target to the type they need, so an instance
 * works only for the callbacks that match how it was built. The constructors choose that target,
 * from a fresh collection or nested handler picked by kind to shared preferences, an application
 * context, a content-info builder or a request. The largest group keeps per-key sets of day
 * strings, a fire count and a last-fire timestamp in shared preferences; those methods lock on the
 * instance and call each other, so recordFire may run removeOldestDate or moveToKey. The Retrofit
 * callbacks complete either a future or a coroutine depending on kind.
 */
package app.schema

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcel
import android.util.Log
import android.util.LongSparseArray
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.Window
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.emoji2.text.EmojiCompat
import androidx.profileinstaller.ProfileInstaller
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.firebase.heartbeatinfo.HeartBeatResult
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import retrofit2.Callback
import retrofit2.HttpException
import androidx.viewpager2.widget.ViewPager2
import anet.channel.util.StringUtils
import com.iflytek.cloud.RequestListener
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.msc.util.log.DebugLog
import com.velnonex.smartdict.profile.ContentInfoHelper
import e3.j
import ea.g_2
import h.h0
import h.x_2
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import m0.d_2
import n.z0_2
import o3.i
import o4.p_2
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import t3.f_2
import t3.h_2

/**
 * Which of these interface methods can be called depends on the target set by the constructor;
 * calling one whose expected target type does not match throws ClassCastException at the cast.
 */
class CompositeHandler : RemoteCall<Any, Any>, ha.a_2, MenuPresenter.Callback, MenuBuilder.Callback,
    ProfileInstaller.DiagnosticsCallback, ka.a_2, d_2, z0_2, Callback<Any>, i,
    AccessibilityViewCommand, EmojiCompat.MetadataRepoLoader, OnApplyWindowInsetsListener {
    /**
     * Fixed at construction. The int constructor uses it to pick the target, the Retrofit
     * callbacks treat 23 as a future and anything else as a continuation, and the other
     * constructors set it to 13, 17, 25 or 27.
     */
    @JvmField
    val kind: Int

    /**
     * The state most callbacks work on; it is cast on each use, so it must hold the type the
     * called method expects.
     */
    @JvmField
    var target: Any? = null

    /**
     * Sets only kind and leaves target null; the flag argument is not read.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Builds its own target from kind. For example, kind 2 gets an insertion-ordered map, and kind
     * 20 gets a nested handler of kind 21 that itself holds a p_2. Any kind not listed gets a
     * HashSet.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            2 -> target = LinkedHashMap<Any, Any>()
            16 -> target = LinkedHashSet<Any>()
            20 -> target = CompositeHandler(21)
            21 -> target = p_2()
            22 -> target = LongSparseArray<Any>()
            else -> target = HashSet<Any>()
        }
    }

    /**
     * The preferences file name is the heartbeat prefix with s appended, so each distinct s gets a
     * separate store; mode 0 is private mode.
     */
    constructor(context: Context, s: String) {
        kind = 13
        target = context.getSharedPreferences("FirebaseHeartBeat$s", 0)
    }

    /**
     * Stores the application context, which outlives any activity context passed in.
     */
    constructor(context: Context) {
        kind = 27
        target = context.applicationContext
    }

    /**
     * Wraps a new content-info builder for the clip and flags; h, i, setExtras and build then act
     * on that same builder.
     */
    constructor(data: ClipData, flags: Int) {
        kind = 17
        target = ContentInfoHelper.createBuilder(data, flags)
    }

    /**
     * Only the request is kept, and the client argument is not read; accept later writes this
     * request into the outgoing parcel.
     */
    constructor(client: t3.g_2, request: t3.a_2) {
        kind = 25
        target = request
    }

    /**
     * Parses the reply as UTF-8 JSON and reads its ret field. With ret 0, the raw bytes go to the
     * listener's buffer callback when one is set, and then success is reported through
     * onError(null). Any other ret is reported as an error carrying that code, and a parse failure
     * or missing field becomes error 20004. A null body does nothing, so no completion is
     * reported.
     */
    override fun a(request: ha.b_2, bs: ByteArray?) {
        if (bs != null) {
            try {
                val result = String(bs, charset("utf-8"))
                DebugLog.LogD(result)
                val json = JSONObject(result)
                val ret = json.getString("ret").toInt()
                if (0 == ret) {
                    if ((target as g_2).k != null) {
                        ca.a_2.a
                        synchronized(ca.a_2::class.java) {}
                        (target as g_2).k.onBufferReceived(bs)
                    }
                    onError(null)
                } else {
                    onError(SpeechError(ret, "wfr"))
                }
            } catch (e: Exception) {
                onError(SpeechError(20004))
            }
        }
    }

    /**
     * Builds a binder call by hand. The parcel gets the service's interface token, a callback
     * wrapping the task source so the remote side can complete it, the int 1 followed by the
     * request, and a null binder. It is then sent through G with code 2.
     */
    override fun accept(client: Any, completion: Any) {
        val gmsClient: com.google.android.gms.common.internal.a_2 = client as h_2
        val taskSource = completion as o4.i
        val callback = f_2(taskSource)
        val service: a4.a_2 = gmsClient.n() as t3.e_2
        val request = target as t3.a_2
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.c)
        a4.c_2.a
        parcel.writeStrongBinder(callback)
        parcel.writeInt(1)
        request.writeToParcel(parcel, 0)
        parcel.writeStrongBinder(null)
        service.G(parcel, 2)
    }

    override fun onCloseMenu(menu: MenuBuilder, closeAll: Boolean) {
        (target as x_2).r(menu)
    }

    /**
     * Builds the platform ContentInfo from the accumulated builder and wraps it in the compat type
     * returned to callers.
     */
    override fun build(): m0.g_2 {
        return m0.g_2(w6.c_2((target as ContentInfo.Builder).build()))
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        val clicked = view as ViewPager2
        // Targets the page before the current one, e.g. current item 3 gives 2; nothing moves
        // unless user input is enabled, but the click is still reported as handled.
        val previousItem = clicked.currentItem - 1
        val pager = clicked
        if (pager.isUserInputEnabled) {
            pager.setCurrentItem(previousItem, true)
        }
        return true
    }

    /**
     * Logs each known diagnostic code by its constant name; unknown codes log an empty message.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        val s = when (code) {
            ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS -> "DIAGNOSTIC_CURRENT_PROFILE_EXISTS"
            ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST"
            ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS -> "DIAGNOSTIC_REF_PROFILE_EXISTS"
            ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST"
            ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED -> "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
            else -> ""
        }
        Log.d("ProfileInstaller", s)
    }

    /**
     * Maps the install result to its name, for example 4 gives RESULT_NOT_WRITABLE and an unlisted
     * 9 gives an empty string. The code is then handed to the receiver as its broadcast result.
     */
    override fun onResultReceived(resultCode: Int, data: Any?) {
        val s: String
        s = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // data is cast to Throwable only for codes 6, 7 and 8 and logged at error level; a null
        // data still logs, just without a stack trace.
        if (resultCode == 8
            || resultCode == 7
            || resultCode == 6
        ) {
            Log.e("ProfileInstaller", s, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", s)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Reports the submenu to the window callback as opened under feature id 108, and claims it
     * even when no callback is set.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        val callback: Window.Callback? = (target as x_2).l.getCallback()
        if (callback != null) {
            callback.onMenuOpened(108, menu)
        }
        return true
    }

    /**
     * Loads emoji metadata on an executor with at most one thread. With zero core threads and core
     * timeout allowed, that thread exits after 15 idle seconds. The task receives this loader, the
     * callback and the executor itself.
     */
    override fun load(callback: EmojiCompat.MetadataRepoLoaderCallback) {
        val threadFactory = w0.a_2("EmojiCompatInitializer")
        val threadPoolExecutor = ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS,
            LinkedBlockingDeque<Runnable>(), threadFactory
        )
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        threadPoolExecutor.execute(androidx.fragment.app.m_2(this, callback, threadPoolExecutor, 6))
    }

    /**
     * Each call creates a new store for the datatransport events name and the schema version j.d,
     * using the context from the provider held in target.
     */
    override fun get(): Any {
        val context = (target as b8.a_2).get() as Context
        val schemaVersion = j.d
        return j(context, "com.google.android.datatransport.events", schemaVersion)
    }

    override fun h(uri: Uri) {
        ContentInfoHelper.setBuilderLinkUri(target as ContentInfo.Builder, uri)
    }

    override fun i(flags: Int) {
        ContentInfoHelper.setBuilderFlags(target as ContentInfo.Builder, flags)
    }

    /**
     * Never consumes the selection, leaving item handling to the menu.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        return false
    }

    /**
     * Reports synthesis progress. When session.i is set, percent, begin and end positions and
     * spelling info are posted to the session handler as message 2. The audio list is then passed
     * to session.h with the same positions, and session.n runs. An IOException there stores error
     * 20010, posts it as message 6 and cancels the session.
     */
    override fun k(
        list: ArrayList<*>,
        percent: Int,
        beginPos: Int,
        endPos: Int,
        spellInfo: String,
    ) {
        val bundle = Bundle()
        bundle.putInt("percent", percent)
        bundle.putInt(
            "begpos",
            beginPos
        )
        bundle.putInt("endpos", endPos)
        bundle.putString(
            "spellinfo",
            spellInfo
        )
        val session = target as ka.e_2
        val viceHandler = session.t
        if (null != session.i) Message.obtain(viceHandler, 2, bundle).sendToTarget()
        try {
            session.h.c(list, percent, beginPos, endPos)
            session.n()
        } catch (e: IOException) {
            DebugLog.LogE(e)
            session.q = SpeechError(20010)
            Message.obtain(viceHandler, 6, session.q)
                .sendToTarget()
            session.cancel(false)
        }
    }

    /**
     * Both of these methods are no-ops for this handler.
     */
    override fun l(value: Int) {}

    override fun m(value: Int) {}

    /**
     * Replaces the inset-tracking object on each inset change. The old one is removed from the
     * behavior's list W, and a new one is built from dialog.i and these insets, applied to the
     * window and added back only if absent, so repeated changes do not pile up entries. The insets
     * are returned unchanged.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val dialog = target as x4.e_2
        val previous = dialog.m
        if (previous != null) {
            dialog.f.W.remove(previous)
        }
        dialog.m = x4.d_2(dialog.i, insets)
        dialog.m.e(dialog.window)
        val behavior = dialog.f
        val current = dialog.m
        val list = behavior.W
        if (!list.contains(current)) {
            list.add(current)
        }
        return insets
    }

    /**
     * Only valid for kind 20, whose target is a nested handler holding a p_2; it calls p(null) on
     * that inner object.
     */
    fun signalNested() {
        val pVar = (this.target as CompositeHandler)
            .target as p_2
        pVar.p(null)
    }

    /**
     * Finishes a session. On success it marks the session done, passes the audio_format parameter
     * to session.h.d (null when no parameters exist), and calls l on the next session's i under
     * that session's lock, which the log calls a pause. In every case it then posts message 7 with
     * the session id.
     */
    override fun onCompleted(error: SpeechError?) {
        val session = target as ka.e_2
        session.q = error
        if (null == error) {
            session.o = true
            var audioformat: String? = null
            if (ka.e_2.s(session) != null) {
                audioformat =
                    ka.e_2.t(session).param
                        .c("audio_format", null)
            }
            session.h.d(audioformat)
            val nextSession = session.k
            if (nextSession != null) {
                synchronized(nextSession) {
                    val current = nextSession.i
                    if (current != null) current.l()
                }
                DebugLog.LogD("onCompleted NextSession pause")
            }
        }
        val bundle = Bundle()
        bundle.putString(
            "session_id",
            ka.e_2.u(session).sessionID
        )
        Message.obtain(session.t, 7, bundle)
            .sendToTarget()
        // The error is forwarded as message 6 and the dispatcher notified only when session.i is
        // set; without it, only the session-id message goes out.
        if (null != session.i && null != error) {
            Message.obtain(session.t, 6, error).sendToTarget()
            val dispatcher = session.g
            dispatcher?.g()
        }
    }

    /**
     * Logs the outcome and passes it on to the request listener; a null error is the success
     * signal.
     */
    override fun onError(error: SpeechError?) {
        if (error != null) {
            DebugLog.LogE("upload error. please check net state:" + error.errorCode)
        } else {
            DebugLog.LogD("upload succeed")
        }
        val listener: RequestListener? = (target as g_2).k
        listener?.onCompleted(error)
    }

    /**
     * Kind 23 fails the future with the throwable; every other kind resumes a suspended coroutine
     * with the failure.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        when (this.kind) {
            23 -> (this.target as CompletableFuture<Response<Any>>).completeExceptionally(t)
            else -> {
                (this.target as Continuation<Any?>).resumeWith(Result.failure(t))
            }
        }
    }

    /**
     * The future variant completes with the raw response even for HTTP error codes. The coroutine
     * variant resumes with the body only for 2xx codes and throws HttpException into it otherwise.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        when (this.kind) {
            23 -> (this.target as CompletableFuture<Response<Any>>).complete(response)
            else -> {
                val continuation = this.target as Continuation<Any?>
                if (response.isSuccessful) {
                    continuation.resumeWith(Result.success(response.body()))
                } else {
                    continuation.resumeWith(Result.failure(HttpException(response)))
                }
            }
        }
    }

    /** Drops the oldest stored date and decrements the stored fire count. */
    @Synchronized
    fun removeOldestDate() {
        // Scans every set-valued key for the smallest date string. Year-month-day strings compare
        // lexically in calendar order, so the smallest is the oldest.
        val count = (target as SharedPreferences).getLong("fire-count", 0L)
        val all = (target as SharedPreferences).getAll()
        var oldestDate: String? = null
        var oldestKey = ""
        for ((key, value1) in all) {
            if (value1 is Set<*>) {
                for (o in value1) {
                    val date = o as String
                    if (oldestDate == null || oldestDate.compareTo(date) > 0) {
                        oldestDate = date
                        oldestKey = key
                    }
                }
            }
        }
        // Copies the stored set before editing, because a set returned by getStringSet must not be
        // modified in place.
        val set = HashSet<String?>(
            (target as SharedPreferences).getStringSet(
                oldestKey, HashSet()
            )!!
        )
        // Writes the shrunken set and the count minus one in a single commit so the two stay in
        // step.
        set.remove(oldestDate)
        (target as SharedPreferences).edit().putStringSet(oldestKey, set)
            .putLong("fire-count", count - 1).commit()
    }

    /** Keeps only today's date under each key and resets the fire count accordingly. */
    @Synchronized
    fun keepOnlyToday() {
        // The count becomes the number of keys that still hold today. For example, three keys of
        // which two contain today leave those two keys, each reduced to today only, a count of 2,
        // and the third key removed.
        val edit = (target as SharedPreferences).edit()
        var count = 0
        for ((key1, value1) in (target as SharedPreferences).getAll()) {
            if (value1 is Set<*>) {
                val dateSet = value1 as Set<String>
                val today = formatDate(System.currentTimeMillis())
                if (dateSet.contains(today)) {
                    val values = HashSet<String>()
                    values.add(today)
                    ++count
                    edit.putStringSet(key1, values as Set<String>?)
                } else {
                    edit.remove(key1)
                }
            }
        }
        // With no key left, the count entry is removed rather than stored as zero; readers here
        // default it to 0.
        if (count == 0) {
            edit.remove("fire-count")
        } else {
            edit.putLong("fire-count", count.toLong())
        }
        edit.commit()
    }

    /**
     * Returns, per key, every stored date except today, skipping keys left with nothing, and
     * stamps fire-global with the current time. The stored sets are copied, so this does not
     * delete the past dates.
     */
    fun collectPastDates(): ArrayList<HeartBeatResult> {
        synchronized(this) {
            val heartBeatInfoList: ArrayList<HeartBeatResult> =
                ArrayList<HeartBeatResult>()
            for ((key, value1) in (target as SharedPreferences).getAll()) {
                if (value1 !is Set<*>) {
                    continue
                }
                val dates: HashSet<Any?> =
                    HashSet<Any?>(value1)
                dates.remove(formatDate(System.currentTimeMillis()))
                if (dates.isEmpty()) {
                    continue
                }
                // Pairs the key with its past dates as a list in set iteration order.
                heartBeatInfoList.add(HeartBeatResult.create(key, ArrayList(dates.map { it as String })))
            }
            val timestamp = System.currentTimeMillis()
            run {
                synchronized(this) {
                    (target as SharedPreferences).edit().putLong("fire-global", timestamp).commit()
                }
            }
            return heartBeatInfoList
        }
    }

    /**
     * Formats as year-month-day. API 26 and newer use java.time at the UTC offset; older versions
     * use SimpleDateFormat with the same pattern.
     */
    @Synchronized
    fun formatDate(millis: Long): String {
        if (Build.VERSION.SDK_INT >= 26) {
            val date = Date(millis)
            return date.toInstant().atOffset(ZoneOffset.UTC)
                    .toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE)
        }
        return SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(Date(millis))
    }

    override fun setExtras(bundle: Bundle) {
        ContentInfoHelper.setBuilderExtras(target as ContentInfo.Builder, bundle)
    }

    /**
     * Returns the first set-valued key holding the date in the map's iteration order, or null.
     * This relies on each date living under one key at a time, which moveToKey maintains.
     */
    @Synchronized
    fun findKeyByValue(value: String): String? {
        for ((key, value1) in (target as SharedPreferences).getAll()) {
            if (value1 is Set<*>) {
                for (value2 in value1 as Set<String>) {
                    if (value == value2) {
                        return key
                    }
                }
            }
        }
        return null
    }

    /**
     * Stores a small JSON string of one-way time and total size under s, replacing any earlier
     * entry; blank keys are ignored, and 48 is only the initial buffer size.
     */
    fun putTrafficStats(s: String, stats: h2.a_2) {
        if (StringUtils.isBlank(s)) {
            return
        }
        val sb = StringBuilder(48)
        sb.append("{\"oneWayTime\" : ").append(stats.g).append(", \"totalSize\" : ").append(stats.o)
            .append("}")
        (target as MutableMap<String, String>)[s] = sb.toString()
    }

    /**
     * Removes the date from whichever key holds it and deletes that key once its set is empty; an
     * unknown date is a no-op, and the fire count is left unchanged.
     */
    @Synchronized
    fun removeValue(date: String) {
        val keyByValue: String = findKeyByValue(date) ?: return
        val mutableSet = HashSet<String>(
            (target as SharedPreferences).getStringSet(
                keyByValue, HashSet()
            )!!
        )
        mutableSet.remove(date)
        if (mutableSet.isEmpty()) {
            (target as SharedPreferences).edit().remove(keyByValue).commit()
        } else {
            (target as SharedPreferences).edit().putStringSet(keyByValue, mutableSet).commit()
        }
    }

    /**
     * Returns true at most once per calendar day. The first call ever, or the first whose day
     * differs from the stored fire-global, stores the new time; a later call on the same day keeps
     * the old time and returns false.
     */
    fun shouldRecordGlobal(millis: Long): Boolean {
        synchronized(this) {
            if ((target as SharedPreferences).contains("fire-global")) {
                val lastMillis = (target as SharedPreferences).getLong("fire-global", -1L)
                synchronized(this) {
                    val areDatesEqual = formatDate(lastMillis) == formatDate(millis)
                    if (!areDatesEqual) {
                        (target as SharedPreferences).edit().putLong("fire-global", millis).commit()
                        return true
                    }
                    return false
                }
            } else {
                (target as SharedPreferences).edit().putLong("fire-global", millis).commit()
                return true
            }
        }
    }

    /**
     * Records that key fired on the day of millis. If the last-used day is that same day, the date
     * is only moved to key when another key holds it, and the count stays put. Otherwise the date
     * joins key's set, the count rises by one and the day becomes last used. When the new count
     * would reach 30, the oldest date is dropped first, so a count of 29 falls to 28 and ends at
     * 29.
     */
    @Synchronized
    fun recordFire(millis: Long, key: String) {
        val date = formatDate(millis)
        if ((target as SharedPreferences).getString("last-used-date", "") == date) {
            val keyByValue: String = findKeyByValue(date) ?: return
            if (keyByValue == key) {
                return
            }
            moveToKey(key, date)
            return
        }
        var count = (target as SharedPreferences).getLong("fire-count", 0L)
        if (count + 1L == 30L) {
            removeOldestDate()
            count = (target as SharedPreferences).getLong("fire-count", 0L)
        }
        val dates = HashSet<String>(
            (target as SharedPreferences).getStringSet(
                key, HashSet()
            )!!
        )
        dates.add(date)
        (target as SharedPreferences).edit().putStringSet(key, dates).putLong(
            "fire-count",
            count + 1L
        ).putString("last-used-date", date).commit()
    }

    /**
     * Keeps each date under a single key by deleting it from its old owner before adding it to
     * key; the count is untouched because the total number of dates does not change.
     */
    @Synchronized
    fun moveToKey(key: String, date: String) {
        removeValue(date)
        val mutableSet = HashSet<String>(
            (target as SharedPreferences).getStringSet(
                key, HashSet()
            )!!
        )
        mutableSet.add(date)
        (target as SharedPreferences).edit().putStringSet(key, mutableSet).commit()
    }

    /**
     * When the check a.a.q() on the target is true, the panel is reported closed. Otherwise the
     * menu is reported opened only if the callback agrees to prepare panel 0.
     */
    override fun onMenuModeChange(menu: MenuBuilder) {
        val appBar = target as h0
        val callback: Window.Callback = appBar.b
        if (appBar.a.a.q()) {
            callback.onPanelClosed(108, menu)
            return
        }
        if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    /**
     * A shared handler reference, volatile so a write on one thread is seen by readers on other
     * threads.
     */
    companion object {
        @Volatile
        @JvmField
        var instance: CompositeHandler? = null
    }
}
