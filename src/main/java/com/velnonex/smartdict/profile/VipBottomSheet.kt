/*
 * Shows a bottom sheet that lists membership plans for the vip level passed in its arguments, and
 * starts a purchase when a plan's button is tapped. The level drives the title, the set of plans
 * from VipPlans and which plan is marked current. PlanAdapter binds one row per plan, and each
 * row's button calls back into the sheet. The sheet then launches VipPurchaseHelper.purchasePlan
 * in its own lifecycle scope. Build it through newInstance, because onCreateView reads its
 * arguments with requireArguments.
 */
package com.velnonex.smartdict.profile

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.velnonex.smartdict.R
import kotlinx.coroutines.launch

class VipBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dialog_vip_purchase, container, false)
        val level = requireArguments().getInt(ARG_LEVEL)
        // A missing or all-space override becomes empty here, so the title falls through to the
        // level-based choices.
        val titleOverride = requireArguments().getString(ARG_TITLE_OVERRIDE)?.trim().orEmpty()

        // 动态设置标题：续费 / 升级 / 查看 / 开通
        val title = v.findViewById<TextView>(R.id.tvVipTitle)
        // The branches are checked in order, so an override beats every level: level 3 gives the
        // upgrade title, 4 the view title, 1 or 2 renewal, and any other value such as 0 the open
        // title.
        title.text = when {
            titleOverride.isNotEmpty() -> titleOverride
            level == 3 -> "升级会员"
            level == 4 -> "查看会员"
            level == 1 || level == 2 -> "会员续费"
            else -> "开通会员"
        }
        v.findViewById<TextView>(R.id.tvVipSubtitle).text = VipMarketingCopy.MODAL_SUBTITLE

        val rv = v.findViewById<RecyclerView>(R.id.rvPlans)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // Converts 8dp to whole pixels; at density 1.5 this gives 12px, and fractional results are
        // truncated.
        val gapPx = (8 * resources.displayMetrics.density).toInt()
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // A view being removed can report NO_POSITION; returning early leaves its offsets
                // at zero.
                val pos = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION }
                    ?: return
                // Only rows above the last one get the bottom gap, so four plans produce three
                // gaps and nothing under the final row.
                if (pos < state.itemCount - 1) {
                    outRect.bottom = gapPx
                }
            }
        })

        // current vipLevel -> current plan id
        val currentPlanId = VipPlans.currentPlanIdForLevel(level)
        // Levels 3 and 4 hold permanent plans, so the current plan's button is disabled rather
        // than offered for renewal.
        val isForever = (level == 3 || level == 4)

        val plans = VipPlans.plansForLevel(level)

        // Every row's click goes to purchase with the tapped plan.
        rv.adapter = PlanAdapter(
            plans = plans,
            currentId = currentPlanId,
            permanent = isForever
        ) { plan ->
            purchase(activity as FragmentActivity, plan)
        }

        return v
    }

    private fun purchase(act: FragmentActivity, plan: VipPlan) {
        // The coroutine runs in the fragment's lifecycleScope, so it is cancelled if the sheet is
        // destroyed before purchasePlan returns.
        lifecycleScope.launch {
            VipPurchaseHelper.purchasePlan(act, plan.id)
            // 这里不做结果判定
        }
    }

    /**
     * The adapter holds a fixed list, and one current id and one permanent flag apply to all rows.
     */
    class PlanAdapter(
        private val plans: List<VipPlan>,
        private val currentId: String,
        private val permanent: Boolean,
        private val onBuy: (VipPlan) -> Unit
    ) : RecyclerView.Adapter<PlanAdapter.VH>() {

        override fun getItemCount(): Int = plans.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_vip_plan, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(plans[position], currentId, permanent, onBuy)
        }

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvTitle: TextView = itemView.findViewById(R.id.tvPlanTitle)
            private val tvDesc: TextView = itemView.findViewById(R.id.tvPlanDesc)
            private val tvPrice: TextView = itemView.findViewById(R.id.tvPlanPrice)
            private val btnBuy: MaterialButton = itemView.findViewById(R.id.btnBuyPlan)

            /**
             * Picks the button state from two flags: a current permanent plan shows a disabled
             * current-plan label. A current monthly plan offers renewal, and any other plan offers
             * purchase. For example, level 1 marks vip_month as renewal and the other three rows
             * as buy. The click listener is replaced on every bind, so a recycled holder never
             * buys the plan it showed before.
             */
            fun bind(
                plan: VipPlan,
                currentId: String,
                isForever: Boolean,
                onBuy: (VipPlan) -> Unit
            ) {
                tvTitle.text = plan.title
                tvDesc.text = plan.desc
                tvPrice.text = plan.price

                val isCurrent = plan.id == currentId
                val disableCurrentForever = isForever && isCurrent

                btnBuy.text = when {
                    disableCurrentForever -> "当前方案"
                    isCurrent -> "续费"
                    else -> "购买"
                }
                btnBuy.isEnabled = !disableCurrentForever

                btnBuy.setOnClickListener { onBuy(plan) }
            }
        }
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreateView.
         */
        private const val ARG_LEVEL = "vipLevel"
        private const val ARG_TITLE_OVERRIDE = "titleOverride"
        /** A chosen plan: the purchase goes through VipPurchaseHelper. */
        suspend fun showPlanAction(activity: FragmentActivity, plan: VipPlan) {
            VipPurchaseHelper.purchasePlan(activity, plan.id)
        }

        fun newInstance(level: Int, titleOverride: String? = null) = VipBottomSheet().apply {
            arguments = Bundle().apply {
                putInt(ARG_LEVEL, level)
                // A blank override is not stored, so "  " leaves the level-based title in place.
                if (!titleOverride.isNullOrBlank()) {
                    putString(ARG_TITLE_OVERRIDE, titleOverride)
                }
            }
        }
    }
}
