package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.MainActivity

/**
 * Has no state of its own. Each createListFragment call returns a new fragment.
 */
object KnowledgeServiceImpl : IKnowledgeService {

    override fun createListFragment(): KnowledgeListFragment = KnowledgeListFragment()

    override fun openDetail(activity: MainActivity, articleId: Int) {
        val intent = KnowledgeDetailActivity.newIntent(articleId, activity)
        activity.startActivity(intent)
    }
}
