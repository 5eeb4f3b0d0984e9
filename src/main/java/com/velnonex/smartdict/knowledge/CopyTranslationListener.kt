/*
 * Copies the pending translation to the clipboard and shows a toast when a dialog button is
 * pressed.
 */
package com.velnonex.smartdict.knowledge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import com.velnonex.smartdict.baselib.util.ToastUtils
import kotlin.jvm.internal.Ref

class CopyTranslationListener(
    private val translation: Ref.ObjectRef<String?>,
    private val activity: KnowledgeDetailActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The holder is read at click time, so the latest value set before the tap is copied, and
        // a null value does nothing.
        translation.element?.let {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("translation", it))
            ToastUtils.showToast(activity, "已复制译文")
        }
    }
}
