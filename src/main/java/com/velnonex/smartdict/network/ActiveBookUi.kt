/*
 * Extension functions that copy an ActiveBookView's fields into existing views. One fills the name
 * and cover labels; the other switches the progress row between a downloaded state and a
 * not-downloaded state.
 */
package com.velnonex.smartdict.network

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton

internal fun BookUiMapper.ActiveBookView.bindBookCover(
    nameView: TextView,
    coverMainView: TextView,
    coverSubView: TextView
) {
    nameView.text = name
    // A blank coverMain falls back to the fixed label, while a blank coverSub hides its view.
    coverMainView.text = coverMain.ifBlank { "AI" }
    coverSubView.text = coverSub
    coverSubView.visibility = if (coverSub.isBlank()) View.GONE else View.VISIBLE
}

internal fun BookUiMapper.ActiveBookView.bindDownloadProgress(
    progressTextView: TextView,
    progressBar: ProgressBar,
    percentView: TextView,
    hasBookText: String?,
    deleteDownloadButton: MaterialButton?,
    canDeleteDownloaded: Boolean
) {
    if (hasBook) {
        progressTextView.text = hasBookText
        progressBar.progress = percent.toInt()
        percentView.text = percentLabel
        percentView.visibility = View.VISIBLE
        deleteDownloadButton?.isEnabled = true
        // Visibility of the delete button changes only when canDeleteDownloaded is true; otherwise
        // it keeps whatever visibility it had, while its enabled state still follows hasBook.
        if (canDeleteDownloaded) {
            deleteDownloadButton?.visibility = View.VISIBLE
        }
    } else {
        progressTextView.text = subtitle
        progressBar.progress = 0
        percentView.visibility = View.GONE
        deleteDownloadButton?.isEnabled = false
        if (canDeleteDownloaded) {
            deleteDownloadButton?.visibility = View.GONE
        }
    }
}
