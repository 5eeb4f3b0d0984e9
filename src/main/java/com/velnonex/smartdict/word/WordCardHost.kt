package com.velnonex.smartdict.word

import com.velnonex.smartdict.knowledge.KnowledgeResultHandler

/**
 * Every per-card call addresses the card by its integer index.
 */
interface WordCardHost {

    fun setCard(index: Int, action: WordActionDispatcher)

    fun isReady(): Boolean

    fun isPlaying(): Boolean

    fun getWordView(index: Int): WordView

    fun refresh()

    fun showDetail(index: Int, handler: KnowledgeResultHandler)

    fun setText(index: Int, text: String)

    fun setFavorite(index: Int, favorite: Boolean)

    fun removeCard(index: Int)

    fun setVisible(index: Int, visible: Boolean)

    fun scrollTo(index: Int)

    fun getCardList(): c8.i
}
