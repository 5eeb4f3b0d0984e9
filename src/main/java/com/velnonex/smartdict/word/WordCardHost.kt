package com.velnonex.smartdict.word

/**
 * Every per-card call addresses the card by its integer index.
 */
interface WordCardHost {

    fun isReady(): Boolean

    fun isPlaying(): Boolean

    fun getWordView(index: Int): WordView?

    fun refresh()

    fun generateAdvanced(index: Int, onResult: (Any?) -> Unit)

    fun showDetail(index: Int, handler: (Any?) -> Any?)

    fun setText(index: Int, text: String)

    fun setFavorite(index: Int, favorite: Boolean)

    fun removeCard(index: Int)

    fun setVisible(index: Int, visible: Boolean)

    fun scrollTo(index: Int)

    fun getCardList(): Pair<Int, Int>
}
