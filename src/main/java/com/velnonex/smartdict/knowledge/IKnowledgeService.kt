package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.MainActivity

/**
 * Exposes the knowledge list fragment and tab switching on MainActivity.
 */
interface IKnowledgeService {
    fun getListFragment(): KnowledgeListFragment
    fun showTab(activity: MainActivity, target: Int)
}
