/*
 * Declares the call for opening a URL from a given Context.
 */
package com.velnonex.smartdict.browser

import android.content.Context

interface IBrowserService {
    fun openUrl(context: Context, url: String)
}
