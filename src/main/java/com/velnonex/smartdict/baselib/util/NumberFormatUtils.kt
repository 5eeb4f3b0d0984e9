/*
 * Formats integers with US grouping, so 12345 becomes "12,345" whatever the device locale is.
 */
package com.velnonex.smartdict.baselib.util

import java.text.NumberFormat
import java.util.Locale

object NumberFormatUtils {
    private val us = NumberFormat.getNumberInstance(Locale.US)

    fun formatNumber(value: Int): String {
        return us.format(value)
    }
}
