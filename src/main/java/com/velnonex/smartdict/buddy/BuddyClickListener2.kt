/*
 * A single click listener that branches on mode and casts owner and payload to the types that mode
 * expects. Mode 0 passes the header's share card view to a callback. Mode 1 copies a buddy id to
 * the clipboard and shows a toast. Any other mode opens a removal confirmation dialog. If a mode
 * is paired with the wrong owner or payload, the click fails with a ClassCastException.
 */
package com.velnonex.smartdict.buddy

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils
import androidx.appcompat.app.AlertDialog

class BuddyClickListener2(
    private val owner: Any,
    private val mode: Int,
    private val payload: Any?
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val cb = owner as Function1<View, Unit>
                val h = payload as BuddyPageAdapter.HeaderVH
                // Passes the header's share card (not the button) to the owner callback.
                cb.invoke(h.itemView.findViewById(R.id.shareCard))
            }
            1 -> {
                val sheet = owner as BuddyDetailBottomSheet
                val uid = payload as String
                val ctx = sheet.requireContext()
                // When no clipboard service is returned the cast yields null, so the copy is
                // skipped but the toast still shows.
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                cm?.setPrimaryClip(ClipData.newPlainText("buddyId", uid))
                ToastUtils.showToast(ctx, "已复制")
            }
            else -> {
                val sheet = owner as BuddyDetailBottomSheet
                val mapped = payload as BuddyUiMapper.BuddyDetailUi
                // Removal is confirmed first; only the positive button runs BuddyDetailDialogListener.
                AlertDialog.Builder(sheet.requireContext()).apply {
                    setTitle(mapped.removeTitle)
                    setMessage(mapped.removeContent)
                    setPositiveButton("确认", BuddyDetailDialogListener(sheet, mapped))
                    create()
                    show()
                }
            }
        }
    }
}
