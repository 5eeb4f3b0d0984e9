/*
 * Animates a row of bar views as a travelling wave. On each animation frame it reads a Float phase
 * from the ValueAnimator and sets each bar's LinearLayout height from a sine of that phase, offset
 * by the bar's index. Mode 0 uses a taller height range, and any other mode uses a shorter one.
 */
package com.velnonex.smartdict.word.pron

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import kotlin.math.sin

class WaveBarAnimator(
    private val bars: ArrayList<View>,
    private val controller: PronEvalController,
    private val mode: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The cast requires the animator to produce Float values, as from ValueAnimator.ofFloat;
        // any other value type throws ClassCastException on every frame.
        val flowPhase = animation.animatedValue as Float
        when (mode) {
            // The sine term always lies between 0 and 1, so heights run from controller.dp(5) to
            // controller.dp(5) plus controller.dp(16). Each bar lags its left neighbour by 0.7
            // radians, so bar 3 is 2.1 radians behind bar 0.
            0 -> bars.forEachIndexed { index, bar ->
                val amplitude = controller.dp(5) +
                    ((0.5 + 0.5 * sin(flowPhase + index * 0.7)) *
                        controller.dp(16)).toInt()
                // This cast only works while the bars sit in a LinearLayout. Reassigning
                // layoutParams and calling requestLayout is what makes the new height take effect.
                val lp = bar.layoutParams as LinearLayout.LayoutParams
                lp.height = amplitude
                bar.layoutParams = lp
                bar.requestLayout()
            }
            else ->
                bars.forEachIndexed { index, bar ->
                    val amplitude = controller.dp(4) +
                        ((0.5 + 0.5 * sin(flowPhase + index * 0.7)) *
                            controller.dp(10)).toInt()
                    val lp = bar.layoutParams as LinearLayout.LayoutParams
                    lp.height = amplitude
                    bar.layoutParams = lp
                    bar.requestLayout()
                }
        }
    }
}
