package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.MainActivity

/**
 * Has no state of its own. Each getListFragment call returns a new fragment.
 */
object KnowledgeServiceImpl : IKnowledgeService {

    override fun getListFragment(): KnowledgeListFragment = KnowledgeListFragment()

    override fun showTab(activity: MainActivity, target: Int) = activity.showTab(target)

    override fun openDetail(activity: MainActivity, articleId: Int) {
        val intent = KnowledgeDetailActivity.newIntent(articleId, activity)
        activity.startActivity(intent)
    }
}
