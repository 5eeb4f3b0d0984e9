/*
 * Wraps one delegate object with an int kind and implements many callback, adapter and converter
 * interfaces on top of it, so one instance can act as a Retrofit call adapter, response callback
 * or body converter, a header-list builder, a menu or navigation listener, a speech listener, a
 * binder sender or a provider. Overrides cast the delegate to the type their interface needs, and
 * several switch on kind to pick a target. The constructor used must therefore match the methods
 * later called, or a ClassCastException follows. The header methods treat the delegate as a flat
 * list of alternating names and values, and the Retrofit callbacks complete a coroutine
 * continuation held as the delegate.
 */
package app.core

import accessibility.ViewAction
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.w0_2
import androidx.room.s_2
import androidx.viewpager2.widget.ViewPager2
import app.cache.query.ContentInfoRecord
import app.pronunciation.ItemLists
import app.pronunciation.OperationDetails
import app.pronunciation.OperationInput
import app.pronunciation.OperationLogger
import app.pronunciation.OperationLoggers
import app.pronunciation.OperationStats
import app.pronunciation.TaskObserver
import appbar.ToolbarBarController
import binder.ParcelSupport
import callbacks.TaggedHandler
import com.google.android.gms.internal.mlkit_vision_internal_vkp.ji
import com.google.android.gms.internal.mlkit_vision_internal_vkp.qd
import com.google.android.gms.internal.mlkit_vision_internal_vkp.vh
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechUnderstanderListener
import com.iflytek.cloud.UnderstanderResult
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.NavigationSelectionHandler
import di.Factory
import executors.InlineExecutor
import http.HeaderList
import inject.InstanceProvider
import input.ContentInfoApi25
import java.io.Serializable
import java.lang.reflect.Type
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellableContinuation
import logging.LoggingClient
import logging.LoggingService
import menu.MenuCallback
import menu.MenuHolder
import okhttp3.ResponseBody
import prefs.PrefsListWriter
import remote.ClientCall
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Invocation
import retrofit2.Response
import speech.RecognizerPanel
import tasks.TaskResultHolder
import telemetry.TelemetryRecord
import text.TextViewWrapper
import widget.MenuClickListener
import widget.ToolbarMenuClickListener

/**
 * kind is fixed at construction and is the only switch; the branches test 2, 14 and 18, and every
 * other value takes the fallback path.
 */
class TaggedDelegate(
    val delegate: Any?,
    val kind: Int
) : ViewAction, DialogHandle, MenuCallback, ToolbarMenuClickListener, CallAdapter<Any?, Any?>, RecognizerListener,
    MenuClickListener, Converter<Any?, Any?>, Factory, Callback<Any?>, ClientCall {
    /**
     * Kind 13 starts an empty list with room for 20 entries, the storage that addPair, build and
     * removeByName expect. Any other kind gets the logger named "shared-installation-id".
     */
    constructor(kind: Int) : this(if (kind == 13) ArrayList<String>(20) else OperationLoggers.named("shared-installation-id"), kind)

    /**
     * A Serializable delegate is stored under kind 7.
     */
    constructor(eventProducer: Serializable) : this(eventProducer, 7)

    /**
     * The TextView is wrapped before it is stored, under kind 29.
     */
    constructor(message: TextView) : this(TextViewWrapper(message), 29)

    /**
     * On API 25 and later the content is held in ContentInfoApi25 and on earlier versions in
     * ContentInfoRecord. Both are stored under kind 21.
     */
    constructor(source: Uri, clipDescription: ClipDescription, flags: Uri) : this(
        if (Build.VERSION.SDK_INT >= 25) ContentInfoApi25(source, clipDescription, flags) else ContentInfoRecord(source, clipDescription, flags, 28),
        21
    )

    private fun noOp() = Unit

    private fun noOpEvent(eventType: Int, arg1: Int, arg2: Int, extras: android.os.Bundle?) = Unit

    private fun noOpMenu(menu: MenuHolder) = Unit

    override fun onModeChange(menu: MenuHolder) {
        // Kind 14 ignores the change, and kind 18 forwards it to the ActionMenuView's callback if
        // one is set. Any other kind treats the delegate as a Toolbar.
        when (kind) {
            14 -> Unit
            18 -> {
                val callback = (delegate as ActionMenuView).v
                callback?.onModeChange(menu)
            }
            else -> {
                val toolbar = delegate as Toolbar
                val presenter = toolbar.a.t
                // Providers are notified only when there is no presenter or its overflow is not
                // showing. The toolbar's own mode handler is called either way.
                if (presenter == null || !presenter.isOverflowShowing()) {
                    for (provider in toolbar.G.b as CopyOnWriteArrayList<w0_2>) {
                        provider.a.s(menu)
                    }
                }
                val modeHandler = toolbar.O
                modeHandler?.onModeChange(menu)
            }
        }
    }

    override fun accept(firstDelegate: Any, secondDelegate: Any) {
        val client = firstDelegate as LoggingClient
        val resultHolder = secondDelegate as TaskResultHolder
        val service = client.n() as LoggingService
        // The delegate is an optional TelemetryRecord, and a null record is still sent as a lone 0
        // flag.
        val record = delegate as TelemetryRecord?
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.descriptor)
        ParcelSupport.loaded
        // A leading flag tells whether a record follows.
        if (record == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            record.writeToParcel(parcel, 0)
        }
        try {
            // Flag 1 is IBinder.FLAG_ONEWAY, so the call does not wait for the remote side and no
            // reply parcel is passed. The finally block returns the parcel to the pool even if
            // transact throws.
            service.remote.transact(1, parcel, null, 1)
        } finally {
            parcel.recycle()
        }
        // Reached only when transact did not throw, so the holder is completed with null once the
        // one-way send is issued.
        resultHolder.setResult(null)
    }

    /**
     * Enqueues the call asynchronously and returns the future at once. The TaggedHandler with kind
     * 22 gets the call's callbacks.
     */
    override fun adapt(call: Call<Any?>): Any {
        val future = retrofit2.c_2(call, 0)
        call.enqueue(TaggedHandler(future, 22))
        return future
    }

    fun addHeader(name: String, value: String) {
        // The name and value pass through qd first, and the pair is stored only if those calls
        // return normally.
        qd.a(name)
        qd.b(value, name)
        addPair(name, value)
    }

    /**
     * The next index comes from the view passed in, while the page change goes to the ViewPager2
     * held by the delegate, and only when its r is true. True is returned in both cases.
     */
    override fun perform(view: View): Boolean {
        val pager = view as ViewPager2
        val owner = delegate as ji
        val nextItem = pager.currentItem + 1
        val target = owner.d as ViewPager2
        if (target.r) {
            target.c(nextItem, true)
        }
        return true
    }

    /**
     * A null converted body becomes Optional.empty rather than null.
     */
    override fun convert(value: Any?): Any? =
        Optional.ofNullable((delegate as Converter<ResponseBody, *>).convert(value as ResponseBody))

    /**
     * The name is stored as given and the value is trimmed, so ("Accept", " text/html ") stores
     * "Accept" then "text/html".
     */
    fun addPair(first: String, second: String) {
        delegate as ArrayList<Any?>
        delegate.add(first)
        delegate.add(second.trim())
    }

    /**
     * The array keeps the alternating name, value order that removeByName depends on.
     */
    fun build(): HeaderList {
        val headers = delegate as ArrayList<String>
        val namesAndValues = headers.toTypedArray()
        return HeaderList(namesAndValues)
    }

    override fun get(): Any {
        // Resolves the Context from the wrapped provider and returns its package name, throwing if
        // that name is null.
        val packageName = ((delegate as InstanceProvider).get() as Context).packageName
        if (packageName == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return packageName
    }

    fun removeByName(name: String) {
        val normalizedName = name
        delegate as ArrayList<Any?>

        // Names and values alternate, so step over pairs.
        var i = 0
        // Only even indexes, the names, are compared, ignoring case. After a pair is removed, i
        // steps back so that the +2 lands on the pair that moved into place. With [A,1,a,2,B,3]
        // and name "a", index 0 is checked three times and the list ends as [B,3].
        while (i < delegate.size) {
            if (normalizedName.equals(delegate[i] as String, ignoreCase = true)) {
                delegate.removeAt(i)
                delegate.removeAt(i)
                i -= 2
            }
            i += 2
        }
    }

    override fun onItemSelected(menu: MenuHolder, item: android.view.MenuItem): Boolean {
        return when (kind) {
            // Kind 14 reports true only when a navigation listener exists and
            // MainActivity.selectNavigationItem returns false for the item.
            14 -> {
                val listener = (delegate as BottomNavigationView).e
                listener != null && !MainActivity.selectNavigationItem(
                    (listener as NavigationSelectionHandler).owner as MainActivity,
                    item
                )
            }
            // Kind 18 reaches the Toolbar through the ActionMenuView's click listener. Providers
            // are asked in order, and the first that returns true ends the search. Otherwise the
            // toolbar's item click listener decides, giving false when there is none.
            18 -> {
                val clickListener = (delegate as ActionMenuView).A
                if (clickListener != null) {
                    val toolbar = (clickListener as TaggedHandler).target as Toolbar
                    var handled = false
                    for (provider in toolbar.G.b) {
                        if ((provider as w0_2).a.o(item)) {
                            handled = true
                            break
                        }
                    }
                    if (!handled) {
                        val itemClickListener = toolbar.I
                        handled = itemClickListener?.onMenuItemClick(item) ?: false
                    }
                    handled
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Copies the timing and item lists from stats into a report, then runs a worker built from the
     * delegate logger, that report and input through InlineExecutor.
     */
    fun startOperation(input: OperationInput, stats: OperationStats) {
        val delegate = delegate as OperationLogger
        val taskObserver = TaskObserver()
        val start = stats.start
        // Both timestamps must be set, so a zero start or end throws IllegalStateException before
        // anything is built.
        if (start == 0L) throw IllegalStateException()
        val end = stats.end
        if (end == 0L) throw IllegalStateException()
        val prefsListWriter = PrefsListWriter(4)
        // Masking with Long.MAX_VALUE clears the sign bit. A start of 1000 and an end of 1500 give
        // 500, while an end before the start yields a large positive value instead of a negative
        // one.
        prefsListWriter.elapsed = (end - start) and Long.MAX_VALUE
        val namesSource = stats.names
        // Each source list is marked frozen before its items are copied using its current size.
        namesSource.frozen = true
        prefsListWriter.names = ItemLists.copyOf(namesSource.size, namesSource.items as Array<Any?>)
        val phrasesSource = stats.phrases
        phrasesSource.frozen = true
        prefsListWriter.phrases = ItemLists.copyOf(phrasesSource.size, phrasesSource.items as Array<Any?>)
        val sentencesSource = stats.sentences
        sentencesSource.frozen = true
        prefsListWriter.sentences = ItemLists.copyOf(sentencesSource.size, sentencesSource.items as Array<Any?>)
        val pageNumber = stats.pageNumber
        // A zero page number leaves the writer's page number unset.
        if (pageNumber != 0) {
            prefsListWriter.pageNumber = pageNumber
        }
        taskObserver.details = OperationDetails(prefsListWriter)
        val snapshot = s_2(taskObserver, 0)
        val worker = vh(delegate, snapshot, input, "o:a:mlkit:1.0.0")
        InlineExecutor.INSTANCE.execute(worker)
    }

    override fun onBeginOfSpeech() {
        // Kind 2 does nothing when speech starts, and other kinds forward to the listener if there
        // is one.
        when (kind) {
            2 -> Unit
            else -> (delegate as SpeechUnderstanderListener?)?.onBeginOfSpeech()
        }
    }

    override fun onEndOfSpeech() {
        when (kind) {
            // Kind 2 stops the panel from listening once speech ends.
            2 -> (delegate as RecognizerPanel).stopListening()
            else -> (delegate as SpeechUnderstanderListener?)?.onEndOfSpeech()
        }
    }

    override fun onError(error: SpeechError?) {
        when (kind) {
            // For kind 2, a non-null error is shown only if the panel reports errors. Otherwise
            // the SpeechDialog inside the panel's handle is dismissed. The panel's listener hears
            // of the error in both cases, even a null error.
            2 -> {
                val dialog = delegate as RecognizerPanel
                if (error != null && dialog.reportsErrors) {
                    dialog.showError(error)
                } else {
                    val handle = dialog.dialogHandle
                    if (handle != null) {
                        ((handle as TaggedDelegate).delegate as SpeechDialog).dismiss()
                    }
                }
                dialog.listener?.onError(error)
            }
            else -> {
                // Other kinds drop null errors instead of forwarding them.
                val listener = delegate as SpeechUnderstanderListener?
                if (listener != null && error != null) {
                    listener.onError(error)
                }
            }
        }
    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, extras: android.os.Bundle?) {
        when (kind) {
            2 -> Unit
            else -> (delegate as SpeechUnderstanderListener?)?.onEvent(eventType, arg1, arg2, extras)
        }
    }

    override fun onFailure(call: Call<Any?>, throwable: Throwable) {
        // Completes the suspended caller exceptionally with the failure Retrofit reports.
        val resolver = delegate as CancellableContinuation<Any?>
        resolver.resumeWith(Result.failure(throwable))
    }

    override fun onMenuItemClick(item: android.view.MenuItem): Boolean {
        // Forwards the click to the window callback as a selection on feature 0,
        // Window.FEATURE_OPTIONS_PANEL, and returns whether it was handled.
        return (delegate as ToolbarBarController).windowCallback.onMenuItemSelected(0, item)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        val resolver = delegate as CancellableContinuation<Any?>
        // There are three outcomes. A 2xx response with a body resumes with the body, a 2xx
        // response with no body fails with KotlinNullPointerException, and any other status fails
        // with HttpException.
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                resolver.resumeWith(Result.success(body))
            } else {
                // Retrofit tags each request with its Invocation, so the message can name the
                // interface method, such as "Response from pkg.Api.lookup was null but ...".
                val invocation = call.request().tag(Invocation::class.java)!!
                val method = invocation.method()
                val owner = method.declaringClass
                val message = "Response from " + owner.name + "." + method.name +
                        " was null but response body type was declared as non-null"
                resolver.resumeWith(Result.failure(KotlinNullPointerException(message)))
            }
        } else {
            resolver.resumeWith(Result.failure(HttpException(response)))
        }
    }

    override fun onResult(result: RecognizerResult?, done: Boolean) {
        when (kind) {
            2 -> {
                val dialog = delegate as RecognizerPanel
                // The dialog is dismissed only on the final result, and partial results still
                // reach the listener.
                if (done) {
                    val handle = dialog.dialogHandle
                    if (handle != null) {
                        ((handle as TaggedDelegate).delegate as SpeechDialog).dismiss()
                    }
                }
                dialog.listener?.onResult(result, done)
            }
            else -> (delegate as SpeechUnderstanderListener?)?.onResult(UnderstanderResult(result!!.resultString))
        }
    }

    override fun onVolumeChanged(volumeLevel: Int, data: ByteArray?) {
        when (kind) {
            2 -> {
                val dialog = delegate as RecognizerPanel
                // Volume is updated only when the panel state is 1 and a volume view exists.
                if (dialog.state == 1 && (dialog.volumeView != null)) {
                    // Rounds the level divided by 5 to the nearest integer: 7 gives 1, 8 gives 2
                    // and 13 gives 3.
                    val volume = (volumeLevel + 2) / 5
                    dialog.volumeView.setVolume(volume)
                    dialog.volumeView.invalidate()
                }
            }
            else -> (delegate as SpeechUnderstanderListener?)?.onVolumeChanged(volumeLevel, data)
        }
    }

    /**
     * The delegate must itself be a Type, which Retrofit uses as the response body type.
     */
    override fun responseType(): Type = delegate as Type
}
