/*
 * Forwards a callback value to a target picked by kind: kind 0 selects an index on a card, and
 * other kinds open word search.
 */
package com.velnonex.smartdict

internal class RecognizeCallback(private val target: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> (target as RecognizeActivity.RecognizeCard).selectIndex(value as Int)
            else -> (target as RecognizeActivity).openWordSearch(value as String, "annotation")
        }
        return Unit
    }
}
