/*
 * Hosts the about-platform content in a dialog about as wide as most of the screen and delegates
 * all binding to AboutPlatformBinder. onCreateView wires the close and retry buttons and starts a
 * load on the view lifecycle scope. Each load switches the loading and retry states around one
 * bind call, so a retry repeats the whole cached-then-remote sequence.
 */
package com.velnonex.smartdict.profile

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import kotlinx.coroutines.launch

class AboutPlatformDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // dialog style
        setStyle(STYLE_NORMAL, 2131886725)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_about_platform_bottom_sheet, container, false)
        view.findViewById<View>(R.id.btnSheetClose).setOnClickListener { dismiss() }

        val root = view.findViewById<View>(R.id.sheetScrollContent)
        val loading = view.findViewById<View>(R.id.loadingState)
        val retry = view.findViewById<View>(R.id.retryState)
        // Uses user 0 when no user service is registered.
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0

        val load: suspend () -> Unit = suspend {
            // The spinner appears only when nothing is cached, because bind shows cached content
            // immediately.
            if (ProfileExtrasRepository.getCachedPlatformInfo(userId) == null) {
                loading.visibility = View.VISIBLE
            }

            val success = AboutPlatformBinder.bind(root, userId)

            loading.visibility = View.GONE
            // Retry stays visible after a failed refresh even when cached content is on screen.
            retry.visibility = if (success) View.GONE else View.VISIBLE
        }

        // Launched on the view lifecycle scope, so a running load is cancelled when the view is
        // destroyed.
        view.findViewById<View>(R.id.btnRetry).setOnClickListener { viewLifecycleOwner.lifecycleScope.launch { load() } }

        viewLifecycleOwner.lifecycleScope.launch { load() }

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val metrics = resources.displayMetrics
            // Width is 88% of the screen, e.g. 1080px gives 950px, and the height wraps the
            // content.
            window.setLayout((metrics.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object { private const val TAG = "AboutPlatformDialog" }
}
