/*
 * Shows a placeholder screen: a single padded TextView with fixed text, built in code with no
 * layout file and no state.
 */
package com.velnonex.smartdict.buddy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class BuddyFragment : Fragment() {

    companion object {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return TextView(requireContext()).apply {
            text = "学习搭子"
            // The padding is given in raw pixels, so it looks different on screens of different
            // densities.
            setPadding(48, 48, 48, 48)
        }
    }
}
