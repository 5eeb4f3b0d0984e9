package com.velnonex.smartdict.word.pron

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * The pronunciation-evaluation controller of the word card, as far as WordLearnActivity calls it:
 * the current word, the VIP state and the card's anchor. The overlay, recording and scoring
 * (PronEvalOverlayView and the PronEvalController* files) join this class with the pronunciation
 * issue.
 */
class PronEvalController(val activity: AppCompatActivity, private val isVip: () -> Boolean) {
    var currentWord: String = ""
    var currentWordId: Int? = null
    private var vip = false
    private var anchor: View? = null

    fun attachOverlay() {
        vip = isVip()
    }

    fun refreshVipState() {
        vip = isVip()
    }

    fun setWordAndId(spell: String, wordId: Int?) {
        currentWord = spell
        currentWordId = wordId
    }

    fun showOverlayNear(view: View) {
        anchor = view
    }

    fun reset() {
        anchor = null
        currentWord = ""
        currentWordId = null
    }
}
