/*
 * Deferred home action, run by calling the object, whose work is picked by type. Type 2 returns a
 * FragmentLoadJob built for the fragment, and every other branch returns Unit after acting.
 */
package com.velnonex.smartdict.home

import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.FragmentLoadJob
import com.velnonex.smartdict.word.IWordService

class HomeLazyAction(
    private val fragment: HomeFragment,
    private val type: Int
) : (() -> Any) {

    override fun invoke(): Any {
        return when (type) {
            0 -> {
                fragment.openActiveBookWords()
                Unit
            }
            1 -> {
                ServiceManager.getService(IWordService::class.java)?.openWordHome(fragment.requireContext())
                Unit
            }
            2 -> FragmentLoadJob(fragment)
            else -> {
                // Any type other than 0, 1 or 2 falls through to loadData(false).
                fragment.loadData(false)
                Unit
            }
        }
    }
}
