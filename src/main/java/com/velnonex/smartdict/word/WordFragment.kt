/*
 * Shows a placeholder screen: onCreateView builds a centered TextView in code and inflates no
 * layout file, and the fragment keeps no state of its own.
 */
package com.velnonex.smartdict.word

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class WordFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return TextView(requireContext()).apply {
            text = "单词（待迁移自小程序对应页面）"
            textSize = 16f
            gravity = android.view.Gravity.CENTER
        }
    }

    companion object
}
