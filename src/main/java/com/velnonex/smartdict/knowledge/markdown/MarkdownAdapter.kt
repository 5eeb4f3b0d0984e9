package com.velnonex.smartdict.knowledge.markdown

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velnonex.smartdict.R

/**
 * Truncates toward zero: 3 dp at density 2.75 gives 8 px, not 8.25.
 */
internal fun dpToPx(dp: Int, context: Context): Int =
    (dp * context.resources.displayMetrics.density).toInt()

internal fun inlinesToSpanned(
    context: Context,
    items: List<MdInline>,
    onLinkClick: (String) -> Unit,
): SpannableStringBuilder {
    val ssb = SpannableStringBuilder()
    for (it in items) {
        when (it) {
            is MdInline.Text -> ssb.append(it.text)
            is MdInline.Link -> {
                // Colour, bold and click spans share one range. The click passes the link's URL to
                // onLinkClick.
                val start = ssb.length
                ssb.append(it.text)
                val end = ssb.length
                ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_504F54)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Fires only with a link-capable movement method on the TextView, such as
                // LinkMovementMethod.
                ssb.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onLinkClick.invoke(it.url)
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
    return ssb
}

internal fun TextView.enableTextSelection(actions: SelectionActions?) {
    // Null actions return before anything is set, so the view keeps its selectability and movement
    // method.
    if (actions == null) return
    setTextIsSelectable(true)
    // Set after setTextIsSelectable, which installs its own movement method. This keeps link spans
    // clickable.
    movementMethod = LinkMovementMethod.getInstance()
    val cb = SelectionActionModeCallback(this, actions)
    customSelectionActionModeCallback = cb
}
