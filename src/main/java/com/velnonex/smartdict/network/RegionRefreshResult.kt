/*
 * Reports whether a region refresh succeeded and which stored values changed.
 */
package com.velnonex.smartdict.network

data class RegionRefreshResult(
    val success: Boolean,
    val ispChanged: Boolean = false,
    val domainsChanged: Boolean = false,
)
