/*
 * Loads the first notification page once for each created view and adds one row per item to a
 * plain LinearLayout, with one text line for the loading, failed or empty state. The request runs
 * in the view's lifecycle scope, and buildRow turns each item into a small vertical block sized in
 * dp and sp.
 */
package com.velnonex.smartdict.home

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.R
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.network.api.SmartDictNotificationApi
import com.velnonex.smartdict.network.model.NotificationItemDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The user's notifications over the home tab: the first page of the list that the profile's
 * notification panel shows, each with its title, time and content. Unread ones have a bold title.
 */
class NotificationDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_home_notifications, container, false)
        val list = view.findViewById<LinearLayout>(R.id.notifyList)
        val state = view.findViewById<TextView>(R.id.tvNotifyState)
        view.findViewById<View>(R.id.btnNotifyClose).setOnClickListener { dismiss() }
        state.text = getString(R.string.home_notify_loading)
        // Tied to the view's lifecycle, so the request is cancelled when the view is destroyed and
        // never writes into a dead layout.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed response, null data or a null list all end up as null, which shows the
            // failed text, just like a thrown exception.
            val items = try {
                ServiceFactory.create(SmartDictNotificationApi::class.java)
                    .list(page = 1, pageSize = 50).takeIf { it.isSuccess }?.data?.list
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of showing the
                // failed text.
                throw e
            } catch (e: Exception) {
                null
            }
            when {
                items == null -> state.text = getString(R.string.home_notify_failed)
                // An empty list means the request worked but returned nothing, so it gets its own
                // text rather than the failed one.
                items.isEmpty() -> state.text = getString(R.string.home_notify_empty)
                else -> {
                    state.visibility = View.GONE
                    // Rows are added in server order; only page 1, at most 50 items, is ever
                    // requested here.
                    items.forEach { list.addView(buildRow(it)) }
                }
            }
        }
        return view
    }

    private fun buildRow(item: NotificationItemDto): View {
        val ctx = requireContext()
        // Padding is converted from dp by hand: 8 dp at density 3.0 gives 24 px.
        val density = resources.displayMetrics.density
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
            addView(TextView(ctx).apply {
                // Blank parts are dropped so no stray separator appears: title "A" with a blank
                // time gives "A", otherwise the two are joined by two spaces.
                text = listOf(item.title, item.timeLabel).filter { it.isNotBlank() }.joinToString("  ")
                setTextColor(ContextCompat.getColor(ctx, R.color.bvoc_text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                if (!item.isRead) setTypeface(typeface, Typeface.BOLD)
            })
            // The content line is added only when it has text, so a row may be a single line.
            if (item.content.isNotBlank()) {
                addView(TextView(ctx).apply {
                    text = item.content
                    setTextColor(ContextCompat.getColor(ctx, R.color.bvoc_text_muted))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, when the dialog window exists: the dialog spans the full width and is
        // only as tall as its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        fun show(context: Context, fm: FragmentManager, source: String) {
            NotificationDialog().apply {
                // The source is kept in the arguments under "source"; the fragment tag is
                // "NotificationDialog".
                arguments = Bundle().apply { putString("source", source) }
            }.show(fm, "NotificationDialog")
        }
    }
}
