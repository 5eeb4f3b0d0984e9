/*
 * Builds Android views in code for the word screens: a tip table row, rounded cards, labels, plain
 * text views and two-column key/value rows. Every dp size goes through dpToPx, so margins, padding
 * and widths scale with screen density, while text sizes are set in sp. The helpers build on each
 * other: createKeyValueRow uses createMarginParams for its spacing and createTextView for both
 * cells, and createTipLayout takes column widths and alignment from the two private arrays at the
 * bottom. The layout-building methods set LinearLayout.LayoutParams on what they return, so those
 * views fit a LinearLayout parent.
 */
package com.velnonex.smartdict.word

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velnonex.smartdict.R
import androidx.core.content.ContextCompat

object AdvancedRenderer {

    /**
     * Returns a vertical container holding one horizontal row of cells, plus an optional 1dp
     * divider under it. hasBackground switches the row between header style (tinted background,
     * 10sp bold white text) and body style (no background, 9sp text in the tip color).
     */
    fun createTipLayout(context: Context, columns: List<String>, hasBackground: Boolean, withBottomDivider: Boolean): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (hasBackground) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.book_tip_header_background))
            }
        }

        columns.forEachIndexed { index, text ->
            val weight = TIP_COLUMN_WEIGHTS[index]
            val isCentered = TIP_COLUMN_CENTER[index]
            val textView = TextView(context).apply {
                this.text = text
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
                setPadding(dpToPx(4, context), dpToPx(5, context), dpToPx(4, context), dpToPx(5, context))
                gravity = if (isCentered) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (hasBackground) 10f else 9f)
                setTextColor(ContextCompat.getColor(context, if (hasBackground) R.color.white else R.color.book_tip_text))
                if (hasBackground) setTypeface(typeface, Typeface.BOLD)
                // These four settings let long cell text wrap onto extra lines instead of being
                // cut or ellipsized, so the row grows taller rather than losing text.
                isSingleLine = false
                maxLines = Int.MAX_VALUE
                ellipsize = null
                setHorizontallyScrolling(false)
            }
            headerRow.addView(textView)
        }

        layout.addView(headerRow)

        // The divider is a plain 1dp-high view with a background color, added after the row so it
        // sits underneath it.
        if (withBottomDivider) {
            val divider = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1, context))
                setBackgroundColor(ContextCompat.getColor(context, R.color.book_tip_divider))
            }
            layout.addView(divider)
        }

        return layout
    }

    /**
     * Both colors are resource ids resolved here through ContextCompat, unlike createTextView,
     * which takes an already resolved color int. The card gets 12dp padding and corner radius, a
     * 1dp border, and a 10dp top margin that spaces stacked cards apart.
     */
    fun createRoundedCard(context: Context, backgroundColor: Int, borderColor: Int): LinearLayout {
        val padding = dpToPx(12, context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(12, context).toFloat()
                setColor(ContextCompat.getColor(context, backgroundColor))
                setStroke(dpToPx(1, context), ContextCompat.getColor(context, borderColor))
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(10, context)
            }
        }
    }

    /**
     * margin is in dp and converted here; width matches the parent and height wraps the content.
     */
    fun createMarginParams(margin: Int, context: Context): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPx(margin, context)
        }

    /**
     * colorRes is a color resource id, not a color value; no layout params are set, so the
     * parent's defaults apply.
     */
    fun createLabelView(colorRes: Int, text: String, context: Context): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, colorRes))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTypeface(typeface, Typeface.BOLD)
        }

    fun createTextView(context: Context, text: CharSequence?, color: Int, size: Float, bold: Boolean): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            // setTypeface with the current typeface keeps the font family and only adds bold; when
            // bold is false the default style is left as is.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * The left text sits in a fixed 70dp column so values in stacked rows line up; the right text
     * wraps its content and starts just after that column. Rows are spaced by a 6dp top margin.
     */
    fun createKeyValueRow(context: Context, left: String, right: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = createMarginParams(6, context)

            addView(
                createTextView(
                    context = context,
                    text = left,
                    color = ContextCompat.getColor(context, R.color.book_text_secondary),
                    size = 12f,
                    bold = false
                ).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(70, context), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            )

            addView(
                createTextView(
                    context = context,
                    text = right,
                    color = ContextCompat.getColor(context, R.color.book_tip_text),
                    size = 12f,
                    bold = false
                )
            )
        }

    /**
     * Multiplies by the display density and truncates toward zero: 5dp at density 2.625 is 13.125,
     * giving 13px, and 1dp at density 0.75 gives 0px.
     */
    fun dpToPx(dp: Int, context: Context): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Relative widths of the five tip columns, matched by index with TIP_COLUMN_CENTER.
     */
    private val TIP_COLUMN_WEIGHTS = floatArrayOf(0.9f, 1.1f, 0.55f, 0.7f, 1.4f)

    /**
     * True centers a column's text both ways; false aligns it to the start and centers it
     * vertically.
     */
    private val TIP_COLUMN_CENTER = booleanArrayOf(false, false, true, true, false)
}
