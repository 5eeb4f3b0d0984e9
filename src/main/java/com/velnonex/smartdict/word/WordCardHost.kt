/*
 * Declares what a word-card host must provide: readiness and display queries, view lookup by card
 * index, and actions for audio, spelling results, favorites, details, review info and reports.
 */
package com.velnonex.smartdict.word

interface WordCardHost {

    fun isReady(): Boolean

    fun showsEnDefs(): Boolean

    fun getWordView(index: Int): WordView?

    fun refresh()

    fun generateAdvanced(index: Int, onResult: (Any?) -> Unit)

    fun showDetail(index: Int, handler: (Any?) -> Any?)

    fun playAudio(index: Int, type: String)

    fun submitSpellResult(index: Int, correct: Boolean)

    fun showReviewInfo(index: Int)

    fun setFavorite(index: Int, favorite: Boolean)

    fun openReport(index: Int)

    fun getCardList(): Pair<Int, Int>
}
