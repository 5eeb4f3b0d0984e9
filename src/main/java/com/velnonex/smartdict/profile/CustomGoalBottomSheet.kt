/*
 * A bottom sheet that edits seven study goals, Monday first, in "uniform" mode, where the five
 * weekday rows share one value, or "weekday" mode, where each day is set alone. onCreateView reads
 * the settings argument, seeds the mode and goal array, builds the two mode chips and draws the
 * rows. Every change to the mode or a goal updates weekdayGoals first and then redraws through
 * refreshViews. Save copies the settings with the mode, a map of all seven goals and one
 * dailyGoal, passes it to the listener from setOnSaveListener, then dismisses; with no listener
 * set, save only dismisses.
 */
package com.velnonex.smartdict.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.velnonex.smartdict.R
import com.velnonex.smartdict.network.model.StudySettingsDto

import java.util.Calendar

/**
 * 自定义学习目标 BottomSheet
 *
 * - 统一模式: 工作日共用一个目标, 周末单独设置
 * - 分天模式: 每天单独设置目标
 * - 中文周标签
 */
class CustomGoalBottomSheet : BottomSheetDialogFragment() {

    /**
     * The handlers are static functions that take the sheet explicitly and reach its private state
     * from the companion.
     */
    companion object {
        private const val ARG_SETTINGS = "settings"

        /** A tab chip's check change: unchecking is ignored so only the newly checked chip sets the mode. */
        @JvmStatic
        fun onCustomTabChanged(sheet: CustomGoalBottomSheet, value: String, checked: Boolean) {
            if (!checked) return
            sheet.customTab = value
            // Entering uniform copies Monday's goal over Tuesday to Friday, e.g.
            // [40,25,30,30,30,60,60] becomes [40,40,40,40,40,60,60]; weekend entries stay, and
            // entering weekday keeps all values.
            if (sheet.customTab == "uniform") {
                val base = sheet.weekdayGoals[0]
                for (i in 0..4) sheet.weekdayGoals[i] = base
            }
            sheet.refreshViews()
        }

        /** Save: the incoming [settings] with the goal, the mode and the seven day goals, to the save listener. */
        @JvmStatic
        fun onSettingsClick(sheet: CustomGoalBottomSheet, settings: StudySettingsDto) {
            // Keys pair with goals by position, so the map has the seven entries "mon" to "sun".
            val goalsMap = sheet.weekKeys.withIndex().associate { (i, key) -> key to sheet.weekdayGoals[i] }
            // Uniform mode saves Monday's value as the single goal; weekday mode saves today's
            // entry.
            val dailyGoal = if (sheet.customTab == "uniform") {
                goalsMap["mon"] ?: 30
            } else {
                // Calendar 以周日为 1，换算为从周一开始的下标
                val dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                // DAY_OF_WEEK runs Sunday 1 to Saturday 7, so Monday 2 maps to 0, Saturday 7 to 5,
                // Sunday to 6.
                val idx = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2
                sheet.weekdayGoals[idx]
            }
            sheet.onSave?.invoke(
                settings.copy(
                    dailyGoal = dailyGoal,
                    dailyGoalMode = sheet.customTab,
                    dailyGoals = goalsMap,
                ),
            )
            sheet.dismiss()
        }
    }

    /**
     * Index order is shared by weekKeys, weekLabels and weekdayGoals: 0 to 4 are Monday to Friday,
     * 5 and 6 the weekend.
     */
    private val weekKeys = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    private val weekLabels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * Holds "uniform" or "weekday"; onCreateView maps any other stored mode to uniform.
     */
    private var customTab: String = "uniform"
    /**
     * Replaced in onCreateView from the argument settings; the default of 30 per day holds only
     * until then.
     */
    private var weekdayGoals: IntArray = IntArray(7) { 30 }
    private var onSave: ((StudySettingsDto) -> Unit)? = null
    private lateinit var tvSummary: TextView
    private lateinit var weekdayList: LinearLayout
    private lateinit var weekendLabel: TextView
    private lateinit var weekendList: LinearLayout
    private lateinit var tvWeekdayRight: TextView

    override fun getTheme(): Int = R.style.ThemeOverlay_SmartDict_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.dialog_custom_goal_refactor, container, false).apply {
            // A missing or wrong-typed argument falls back to a default StudySettingsDto.
            val settings = requireArguments().getSerializable(ARG_SETTINGS) as? StudySettingsDto
                ?: StudySettingsDto()
            customTab = settings.dailyGoalMode.takeIf { it == "weekday" } ?: "uniform"
            // A day absent from the map takes the overall dailyGoal, e.g. dailyGoal 20 with only
            // mon=50 gives [50,20,20,20,20,20,20].
            weekdayGoals = weekKeys.map { settings.dailyGoals[it] ?: settings.dailyGoal }.toIntArray()

            val tabGroup = findViewById<ChipGroup>(R.id.tabGroup)
            weekdayList = findViewById(R.id.weekdayList)
            weekendLabel = findViewById(R.id.weekendLabel)
            weekendList = findViewById(R.id.weekendList)
            tvWeekdayRight = findViewById(R.id.tvWeekdayRight)
            tvSummary = findViewById(R.id.tvSummary)
            val btnSave = findViewById<MaterialButton>(R.id.btnSave)

            tabGroup.removeAllViews()
            listOf(
                "uniform" to getString(R.string.custom_goal_tab_uniform),
                "weekday" to getString(R.string.custom_goal_tab_weekday),
            ).forEach { (value, label) ->
                tabGroup.addView(
                    Chip(requireContext(), null).apply {
                        PanelUiHelper.styleChip(this)
                        text = label
                        isCheckable = true
                        // The checked state is set before the listener is attached, so the initial
                        // check does not call onCustomTabChanged.
                        isChecked = customTab == value
                        setOnCheckedChangeListener { _, checked -> onCustomTabChanged(this@CustomGoalBottomSheet, value, checked) }
                    },
                )
            }

            // refreshViews needs the lateinit views assigned above, so it must run after the
            // findViewById calls.
            refreshViews()

            // Save copies from the settings read here at creation.
            btnSave.setOnClickListener { onSettingsClick(this@CustomGoalBottomSheet, settings) }
        }
    }

    private fun refreshViews() {
        // All seven rows are rebuilt from scratch, so labels, values and sync notices always match
        // the current array and mode.
        weekdayList.removeAllViews()
        weekendList.removeAllViews()
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )

        for (i in 0..4) {
            weekdayList.addView(createDayRow(i), lp)
        }

        if (customTab == "uniform") {
            tvWeekdayRight.visibility = View.VISIBLE
            // The shared weekday goal shown on the right is taken from Monday's entry.
            tvWeekdayRight.text = getString(R.string.label_daily_read, weekdayGoals[0])
        } else {
            tvWeekdayRight.visibility = View.GONE
        }

        weekendLabel.visibility = View.VISIBLE
        weekendList.visibility = View.VISIBLE
        for (i in 5..6) {
            weekendList.addView(createDayRow(i), lp)
        }

        // Total and average cover all seven days, e.g. five weekdays at 30 plus two weekend days
        // at 60 give 270 and 270/7 = 38.6.
        val total = weekdayGoals.sum()
        val avg = total / 7.0
        tvSummary.text = getString(R.string.summary_total_avg, total, String.format("%.1f", avg))
    }

    private fun createDayRow(index: Int): View {
        val row = LayoutInflater.from(requireContext())
            .inflate(R.layout.item_weekly_goal_row, null, false)

        row.findViewById<TextView>(R.id.tvDayLabel).text = weekLabels[index]
        val tvGoal = row.findViewById<TextView>(R.id.tvDayGoal)
        tvGoal.text = weekdayGoals[index].toString()
        row.findViewById<TextView>(R.id.tvSyncNotice).apply {
            // The sync notice shows only on weekday rows in uniform mode, where editing one row
            // changes all five.
            visibility = if (customTab == "uniform" && index <= 4) View.VISIBLE else View.GONE
        }

        val isWeekend = index >= 5
        val accentBar = row.findViewById<View>(R.id.vWeekendBar)
        val btnMinus = row.findViewById<MaterialButton>(R.id.btnMinus)
        val btnPlus = row.findViewById<MaterialButton>(R.id.btnPlus)

        if (isWeekend) {
            row.setBackgroundResource(R.drawable.bg_weekly_day_row_weekend)
            accentBar.setBackgroundResource(R.drawable.bg_weekly_day_accent)
            tvGoal.setTextColor(row.context.getColor(R.color.m3_tertiary))
            btnMinus.setBackgroundResource(R.drawable.bg_custom_goal_step_neutral)
            btnPlus.setBackgroundResource(R.drawable.bg_custom_goal_step_neutral)
            btnMinus.setTextColor(row.context.getColor(R.color.m3_tertiary))
            btnPlus.setTextColor(row.context.getColor(R.color.m3_tertiary))
        } else {
            row.setBackgroundResource(R.drawable.bg_weekly_day_row)
            accentBar.setBackgroundResource(R.drawable.bg_weekly_day_accent_weekday)
            tvGoal.setTextColor(row.context.getColor(R.color.m3_primary))
            btnMinus.setBackgroundResource(R.drawable.bg_custom_goal_step_minus)
            btnPlus.setBackgroundResource(R.drawable.bg_custom_goal_step_plus)
            btnMinus.setTextColor(row.context.getColor(R.color.spinner_text))
            btnPlus.setTextColor(row.context.getColor(R.color.m3_primary))
        }

        // Each row's buttons capture that row's index.
        btnMinus.setOnClickListener { adjustWeekdayGoal(index, -1) }
        btnPlus.setOnClickListener { adjustWeekdayGoal(index, 1) }
        return row
    }

    fun adjustWeekdayGoal(index: Int, delta: Int) {
        // The goal is clamped to 1..500, so minus at 1 stays 1 and plus at 500 stays 500.
        val goal = (weekdayGoals[index] + delta).coerceIn(1, 500)
        // In uniform mode a weekday edit writes this row's new value to all five weekdays; weekend
        // rows always change alone.
        if (customTab == "uniform" && index <= 4) {
            for (i in 0..4) weekdayGoals[i] = goal
        } else {
            weekdayGoals[index] = goal
        }
        refreshViews()
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun setOnSaveListener(onSave: (StudySettingsDto) -> Unit) {
        this.onSave = onSave
    }
}
