/*
 * Supplies a fragment whose whole view is a centered 16sp text label built in code.
 */
package com.velnonex.smartdict.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * 占位页：仅显示待迁移提示文本。
 */
class BrowserFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is created directly, so inflater and container go unused.
        return TextView(requireContext()).apply {
            text = "网页（待迁移自小程序对应页面）"
            textSize = 16f
            gravity = android.view.Gravity.CENTER
        }
    }

    companion object
}
