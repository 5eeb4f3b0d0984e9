/*
 * Mode 0 hides an ImageView, shows a TextView and clears the image's avatar load. Any other mode
 * asks the detail bottom sheet to load its detail into the view.
 */
package com.velnonex.smartdict.buddy

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velnonex.smartdict.baselib.util.AvatarImageLoader

class BuddyViewUpdater(private val target: Any, private val view: View, which: Int) : Function0<Unit> {
    private val mode = which
    override fun invoke() {
        if (mode == 0) {
            val iv = target as ImageView
            val tv = view as TextView
            iv.visibility = View.GONE
            tv.visibility = View.VISIBLE
            AvatarImageLoader.clear(iv)
        } else {
            (target as BuddyDetailBottomSheet).loadDetail(view)
        }
    }
}
