/*
 * Bundles a profile, an optional summary, an optional avatarSignedUrl and a notify-dot flag that
 * defaults to false; withNotifyDot returns a copy differing only in that flag.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.UserProfileDto

data class ProfilePageData(
    val profile: UserProfileDto,
    val summary: HomeSummaryDto?,
    val avatarSignedUrl: String?,
    val notifyDot: Boolean = false,
) {
    companion object {
        @JvmStatic
        fun withNotifyDot(base: ProfilePageData, notifyDot: Boolean): ProfilePageData =
            base.copy(notifyDot = notifyDot)
    }
}
