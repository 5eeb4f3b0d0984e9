/*
 * Stateless helpers that join strings and numbers through StringBuilder, send the joined text to
 * Android or SDK loggers, fold ints and booleans into hash sums, and map small int codes to names
 * or to a view's visibility. Most builder helpers append into a StringBuilder the caller passes in
 * and return that builder's full text, so one builder keeps growing across calls. No state is kept
 * between calls apart from the builders callers pass in.
 */
package app.core

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.g0_2
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.mlkit_vision_internal_vkp.c00
import com.google.android.gms.internal.mlkit_vision_internal_vkp.nl
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.lb
import com.huawei.hms.support.log.HMSLog
import com.tencent.mm.opensdk.utils.Log
import com.umeng.commonsdk.debug.UMLogUtils
import com.umeng.commonsdk.debug.UMRTLog
import enums.EnumOrdinals
import java.util.Collections

object LogHelper {
    fun sumHashes3(hashA: Int, hashB: Int, hashC: Int): Int = lb.b(hashA) + hashB + hashC

    /**
     * Appends the exception's message to the caller's builder (the text "null" when the message is
     * null) and logs the combined text at error level under tag. A null builder throws at the !!
     * before anything is logged.
     */
    fun logException(exception: Exception, message: StringBuilder?, tag: String?) {
        message!!.append((exception as Throwable).message)
        Log.e(tag, message.toString())
    }

    /**
     * Codes outside 1 to 3 give the literal string "null", not a Kotlin null.
     */
    fun toOperationName(value: Int): String = when (value) {
        1 -> "NONE"
        2 -> "ADDING"
        3 -> "REMOVING"
        else -> "null"
    }

    /**
     * As with toOperationName, any code outside 1 to 4 yields the string "null".
     */
    fun toVisibilityName(value: Int): String = when (value) {
        1 -> "REMOVED"
        2 -> "VISIBLE"
        3 -> "GONE"
        4 -> "INVISIBLE"
        else -> "null"
    }

    fun applyVisibility(view: View, visibility: Int) {
        // The code is turned into an ordinal first, and ordinals other than 0 to 3 leave the view
        // untouched.
        when (EnumOrdinals.ordinal(visibility)) {
            // Ordinal 0 detaches the view only when its parent is a ViewGroup, so a view with no
            // parent is left as is.
            0 -> {
                val parent = view.parent
                val container = if (parent is ViewGroup) parent else null
                if (container != null) {
                    // Level 2 is Log.VERBOSE, so these messages appear only when FragmentManager
                    // verbose logging is on.
                    if (FragmentManager.isLoggingEnabled(2)) {
                        android.util.Log.v(
                            "FragmentManager",
                            "SpecialEffectsController: Removing view " + view + " from container " + container
                        )
                    }
                    container.removeView(view)
                }
            }

            1 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v(
                        "FragmentManager",
                        "SpecialEffectsController: Setting view $view to VISIBLE"
                    )
                }
                // 0, 8 and 4 are View.VISIBLE, View.GONE and View.INVISIBLE, matching the log text
                // of each branch.
                view.visibility = 0
            }

            2 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v(
                        "FragmentManager",
                        "SpecialEffectsController: Setting view $view to GONE"
                    )
                }
                view.visibility = 8
            }

            3 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v(
                        "FragmentManager",
                        "SpecialEffectsController: Setting view $view to INVISIBLE"
                    )
                }
                view.visibility = 4
            }
        }
    }

    /**
     * Integer.hashCode returns the int itself, so mixHash(7, 3, 31) is (3 + 7) * 31 = 310, and
     * overflow wraps silently.
     */
    fun mixHash(seedHash: Int, offset: Int, multiplier: Int): Int =
        (offset + Integer.hashCode(seedHash)) * multiplier

    fun sumHashes4(hashA: Int, hashB: Int, hashC: Int, hashD: Int): Int =
        hashB + nl.c(hashA) + hashC + hashD

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so mixBooleanHash(10, 31, true) is
     * (1231 + 10) * 31 = 38471.
     */
    fun mixBooleanHash(seedHash: Int, multiplier: Int, flag: Boolean): Int =
        (java.lang.Boolean.hashCode(flag) + seedHash) * multiplier

    fun wrapUnmodifiable(source: HashMap<Any?, Any?>, sizeOverride: Int): c00 {
        Collections.unmodifiableMap(HashMap(source))
        return c00(sizeOverride)
    }

    fun castFailure(iterator: Iterator<*>): ClassCastException {
        iterator.next()!!.javaClass
        return ClassCastException()
    }

    /**
     * concatLong(42, "id=") yields "id=42".
     */
    fun concatLong(value: Long, prefix: String): String =
        StringBuilder(prefix).append(value).toString()

    /**
     * The builder is changed in place, so callers that reuse it see the appended text too.
     */
    fun appendRecyclerState(recycler: RecyclerView, builder: StringBuilder): String {
        builder.append(recycler.C())
        return builder.toString()
    }

    fun concatWithFragment(prefix: String, value: g0_2?, suffix: String): String =
        StringBuilder(prefix).append(value).append(suffix).toString()

    fun concat3(prefix: String, middle: String, suffix: String): String =
        StringBuilder(prefix).append(middle).append(suffix).toString()

    fun appendUrl(path: String?, builder: StringBuilder): String {
        builder.append(UMLogUtils.makeUrl(path))
        return builder.toString()
    }

    /**
     * text comes before value, so ("a", 'b') adds "ab"; a null text appends "null".
     */
    fun appendChar(builder: StringBuilder, text: String?, value: Char): String {
        builder.append(text)
        builder.append(value)
        return builder.toString()
    }

    /**
     * Unlike appendChar, the number comes first and the text after it.
     */
    fun appendLong(builder: StringBuilder, suffix: String?, value: Long): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    fun appendThree(
        builder: StringBuilder,
        prefixA: String?,
        prefixB: String?,
        prefixC: String?
    ): String {
        builder.append(prefixA)
        builder.append(prefixB)
        builder.append(prefixC)
        return builder.toString()
    }

    /**
     * Order is prefix, value, prefix2, suffix, prefix3, so (3, 7, "a", "b", "c") builds "a3b7c".
     * The builder is returned unfinished so callers can keep appending.
     */
    fun buildSequence(
        value: Int,
        suffix: Int,
        prefix: String,
        prefix2: String,
        prefix3: String
    ): StringBuilder = StringBuilder(prefix).append(value)
        .append(prefix2)
        .append(suffix)
        .append(prefix3)

    /**
     * Only the int is placed, right after prefix: (5, "n=", ";", "x", "y") builds "n=5;xy".
     */
    fun buildMessage(
        value: Int,
        prefix: String,
        prefix2: String,
        prefix3: String,
        prefix4: String
    ): StringBuilder = StringBuilder(prefix).append(value)
        .append(prefix2)
        .append(prefix3)
        .append(prefix4)


    /**
     * Returns a new mutable HashMap holding one entry; a null key and a null value are both
     * accepted.
     */
    fun singletonMap(key: Class<*>?, state: c00?): HashMap<Class<*>?, c00?> =
        HashMap<Class<*>?, c00?>().apply {
            put(key, state)
        }

    fun logInfo(value: Int, tag: String, prefix: String) {
        // prefix is the log tag, and tag followed by value is the message, so ("count=", 3) logs
        // "count=3".
        HMSLog.i(prefix, StringBuilder(tag).append(value).toString())
    }

    fun logElapsed(startTime: Long, builder: StringBuilder, suffix: String, tag: String) {
        // Wall-clock difference in milliseconds: a start of 1000 read at 1250 appends 250 before
        // the suffix.
        builder.append(System.currentTimeMillis() - startTime)
        builder.append(suffix)
        com.huawei.secure.android.common.ssl.util.e_2.a(tag, builder.toString())
    }

    fun logError(exception: Exception, builder: StringBuilder?, tag: String?) {
        builder!!.append((exception as Throwable).message)
        android.util.Log.e(tag, builder.toString())
    }

    fun logThrowable(tag: String, prefix: String, exception: Throwable) {
        // Appends the throwable's toString, which carries the class name as well as the message.
        android.util.Log.e(prefix, StringBuilder(tag).append(exception).toString())
    }

    /**
     * Writes into the given builder and returns nothing, so the caller reads the text from the
     * builder.
     */
    fun appendPair(
        builder: StringBuilder,
        firstValue: Int,
        firstSuffix: String?,
        secondValue: Int,
        secondSuffix: String?
    ) {
        builder.append(firstValue)
        builder.append(firstSuffix)
        builder.append(secondValue)
        builder.append(secondSuffix)
    }

    fun logUmengError(exception: Throwable?, message: StringBuilder?, tag: String?) {
        // The cast to Throwable throws on a null exception, and the !! throws on a null builder,
        // both before anything is logged.
        message!!.append((exception as Throwable).message)
        UMRTLog.e(tag, message.toString())
    }

    /**
     * Same terms as sumHashes4 without the last one.
     */
    fun sumHashes3Alt(hashA: Int, hashB: Int, hashC: Int): Int = hashB + nl.c(hashA) + hashC

    fun sumHashes4Alt(hashA: Int, hashB: Int, hashC: Int, hashD: Int): Int =
        lb.b(hashA) + hashB + hashC + hashD

    fun logHmsError(exception: Exception, builder: StringBuilder?, tag: String?) {
        builder!!.append((exception as Throwable).message)
        HMSLog.e(tag, builder.toString())
    }
}
