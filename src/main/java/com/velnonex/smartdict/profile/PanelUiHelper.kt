/*
 * Stateless helpers that turn panel data into display values. They build goal labels from a fixed
 * table of four goals, pick notification emoji and circle backgrounds by type string, and give
 * chips one shared style.
 */
package com.velnonex.smartdict.profile

import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.velnonex.smartdict.R

object PanelUiHelper {
    private val goalLabels =
        mapOf(
            10 to "轻松",
            20 to "适中",
            30 to "标准",
            50 to "挑战",
        )

    @JvmStatic
    fun formatGoalLabel(goal: Int): String {
        // A goal not in the table gives an empty label, so 25 formats as "25" while 20 formats as
        // "20 (适中)".
        val label = goalLabels[goal].orEmpty()
        return if (label.isEmpty()) goal.toString() else "$goal ($label)"
    }

    /** The notification row's icon by type; the title is not consulted. */
    @JvmStatic
    fun getNotifyIcon(type: String, title: String): String = when (type) {
        "streak" -> "🔥"
        "social" -> "👥"
        "book" -> "📚"
        "system" -> "📢"
        else -> "🔔"
    }

    /**
     * Uses the same type keys as getNotifyIcon, except that "system" has no background of its own
     * and falls to the notify circle like any unknown type.
     */
    @JvmStatic
    fun getNotifyIconBg(type: String, title: String): Int = when (type) {
        "streak" -> R.drawable.bg_profile_icon_circle_report
        "social" -> R.drawable.bg_profile_icon_circle_feedback
        "book" -> R.drawable.bg_profile_icon_circle_about
        else -> R.drawable.bg_profile_icon_circle_notify
    }

    @JvmStatic
    fun styleChip(chip: Chip) {
        val context = chip.context
        chip.setChipBackgroundColor(ContextCompat.getColorStateList(context, R.color.panel_chip_bg))
        chip.setTextColor(ContextCompat.getColorStateList(context, R.color.panel_chip_text))
        chip.chipStrokeWidth = 0f
        chip.isCheckedIconVisible = false
        // Converts a 10dp radius to pixels; at density 2.0 this is 20px.
        chip.chipCornerRadius = 10f * context.resources.displayMetrics.density
    }
}
