package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.MainActivity

/**
 * Exposes the knowledge list fragment, tab switching on MainActivity and opening an article.
 */
interface IKnowledgeService {
    fun getListFragment(): KnowledgeListFragment
    fun showTab(activity: MainActivity, target: Int)
    fun openDetail(activity: MainActivity, articleId: Int)
}
