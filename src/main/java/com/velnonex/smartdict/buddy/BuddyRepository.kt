package com.velnonex.smartdict.buddy

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.api.SmartDictBuddyRecordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.model.BuddyListDto
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.UserProfileDto

import java.util.concurrent.CancellationException

/** 密友相关请求的仓库。 */
object BuddyRepository {

    /**
     * Fetches only page 1 with pageSize 50, so at most 50 buddies come back.
     */
    suspend fun loadBuddies(): List<BuddyDto> {
        return try {
            // 请求失败或出错时统一降级为空列表。
            val response = getApi().listBuddies(pageNum = 1, pageSize = 50)
            (if (response.isSuccess) response else null)?.data?.list ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Null covers a failed response, a thrown error and a success without data alike.
     */
    private suspend fun loadProfile(): UserProfileDto? {
        return try {
            val response = getProfileApi().getCurrentProfile(getAppId())
            if (response.isSuccess) response.data else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            null
        }
    }

    private suspend fun loadSummary(): HomeSummaryDto? {
        return try {
            val response = getWordApi().homeSummary()
            if (response.isSuccess) response.data else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            null
        }
    }

}
