/*
 * Holds one buddy shown on the home screen, together with its badge text and tone.
 */
package com.velnonex.smartdict.home

data class HomeBuddyItem(
    val id: Int,
    val name: String,
    val avatarUrl: String = "",
    val avatarSignedUrl: String? = null,
    val vipLevel: Int = 0,
    val vipExpireTime: String = "",
    val badge: String,
    val badgeTone: String
) {
    /**
     * Returns a copy with only the signed link replaced; passing null clears it.
     */
    fun withSignedUrl(url: String?) = copy(avatarSignedUrl = url)
}
