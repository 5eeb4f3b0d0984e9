/*
 * Shows the user's payment orders as a list. onCreate wires the toolbar, then wraps the list and a
 * state text view in a SubPageListBinder, then calls loadPayHistory. The same load function is
 * also handed to the binder as a callback. Each load puts the binder into its loading state and
 * fetches in the activity's lifecycle scope, then chooses the error, empty or list state. The
 * nested Adapter and VH turn each order into a title, status, amount, time and order number row.
 */
package com.velnonex.smartdict.profile

import androidx.core.content.ContextCompat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ui.SubPageListBinder
import com.velnonex.smartdict.network.model.PayHistoryItemDto
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** 支付记录页。 */
class PayHistoryActivity : AppCompatActivity() {
    private lateinit var list: RecyclerView
    private lateinit var binder: SubPageListBinder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_history)

        val back = findViewById<MaterialToolbar>(R.id.back)
        back.setNavigationOnClickListener { finish() }

        list = findViewById(R.id.list)
        val state = findViewById<TextView>(R.id.state)
        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = true
        // The lambda gives the binder a way to start another load, which reruns the whole loading,
        // error, empty or list sequence.
        binder = SubPageListBinder(list.rootView, list, state) { loadPayHistory() }

        loadPayHistory()
    }

    fun loadPayHistory() {
        binder.showLoading()
        lifecycleScope.launch {
            // Asks for page 1 with page size 50, and no further pages are requested here. A null
            // result is treated as a failed load, while an empty list shows the empty state.
            val result = ProfileExtrasRepository.loadPayHistory(1, 50)
            if (result == null) {
                binder.showError(getString(R.string.pay_history_load_failed))
                return@launch
            }

            if (result.isEmpty()) {
                binder.showEmpty()
                return@launch
            }
            binder.showList()
            // A new Adapter is built on every successful load, replacing any earlier one.
            list.adapter = Adapter(result)
        }
    }

    class Adapter(
        private val items: List<PayHistoryItemDto>,
    ) : RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): VH {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_pay_history, parent, false)
            // The params are set explicitly so each row fills the list width and wraps its own
            // height.
            view.layoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return VH(view)
        }

        override fun onBindViewHolder(
            holder: VH,
            position: Int,
        ) {
            // Tells the row whether it is the final one so its divider can be hidden.
            holder.bind(items[position], position == items.lastIndex)
        }

        override fun getItemCount(): Int = items.size

        class VH(
            itemView: View,
        ) : RecyclerView.ViewHolder(itemView) {
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            private val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            private val tvOrderNo: TextView = itemView.findViewById(R.id.tvOrderNo)
            private val divider: View = itemView.findViewById(R.id.divider)

            fun bind(
                item: PayHistoryItemDto,
                lastItem: Boolean,
            ) {
                // Falls back from the plan title to the plan id, and then to a fixed order label
                // if both are blank.
                val title =
                    if (item.planTitle.isBlank()) {
                        item.planId
                    } else {
                        item.planTitle
                    }
                tvTitle.text = if (title.isBlank()) "会员订单" else title

                // Known status codes map to Chinese labels. An unknown code is shown as it is, and
                // a blank one as "-".
                val status =
                    when (item.payStatus) {
                        "SUCCESS" -> "已支付"
                        "UNPAID" -> "待支付"
                        "CLOSED" -> "已关闭"
                        else -> if (item.payStatus.isBlank()) "-" else item.payStatus
                    }
                tvStatus.text = status
                // Only SUCCESS and UNPAID get their own colours; every other status, CLOSED
                // included, uses the secondary text colour.
                val colorRes =
                    when (item.payStatus) {
                        "SUCCESS" -> R.color.vip_badge_gold
                        "UNPAID" -> R.color.qrcode_status_waiting
                        else -> R.color.text_secondary
                    }
                tvStatus.setTextColor(
                    ContextCompat.getColor(itemView.context, colorRes),
                )

                // amountCents is divided by 100.0 before formatting, so 1990 becomes "19.90". The
                // decimal separator follows the default locale.
                val amount = String.format(Locale.getDefault(), "%.2f", item.amountCents / 100.0)
                tvAmount.text = "¥$amount"

                // The paid time is preferred, and the creation time is shown when paidAt is blank.
                val timeRaw = if (item.paidAt.isBlank()) item.createdAt else item.paidAt
                tvTime.text = formatIsoTime(timeRaw)
                tvOrderNo.text =
                    if (item.outTradeNo.isBlank()) {
                        ""
                    } else {
                        "单号 ${item.outTradeNo}"
                    }
                // The order number row is removed from layout when there is no trade number,
                // matching the empty text above.
                tvOrderNo.visibility =
                    if (item.outTradeNo.isBlank()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                divider.visibility =
                    if (lastItem) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }

            /**
             * Reformats a yyyy-MM-dd'T'HH:mm:ss timestamp as yyyy-MM-dd HH:mm, dropping the
             * seconds. Blank input gives an empty string, and input that fails to parse is
             * returned unchanged. SimpleDateFormat.parse reads only the leading matching part, so
             * any trailing text is ignored. Both formats use the default time zone, so the
             * wall-clock time is not shifted.
             */
            private fun formatIsoTime(iso: String): String {
                if (iso.isBlank()) return ""
                return runCatching {
                    val source = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso)
                    if (source == null) {
                        iso
                    } else {
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(source)
                    }
                }.getOrElse { iso }
            }
        }
    }
}
