/*
 * Fetches region details for the device's IP on the IO dispatcher, parses the JSON envelope, and
 * writes the ISP and domain list only when they differ from what is stored. refresh does the
 * network and parsing work, then hands the decoded payload to applyRegionInfo, which compares it
 * against ClientContext and DomainStore before writing. Any thrown exception, blank body,
 * unsuccessful envelope or missing data ends as a result with success false.
 */
package com.velnonex.smartdict.network

import com.google.gson.reflect.TypeToken
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.api.SystemRegionApi
import com.velnonex.smartdict.network.model.RegionInfoDto
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RegionApiClient {

    /**
     * Created lazily, so the Retrofit service is built on the first refresh rather than when the
     * object is initialised.
     */
    private val apiDelegate =
        lazy {
            NetworkModule.retrofit.create(SystemRegionApi::class.java)
        }

    private val api: SystemRegionApi
        get() = apiDelegate.value

    suspend fun refresh(): RegionRefreshResult = withContext(Dispatchers.IO) {
        runCatching {
            // The call is executed synchronously and its body is read and closed right here.
            val call = api.getRegionByIP()
            val resp = call.execute()

            // A missing body becomes an empty string, so a 200 response with no body fails the
            // blank check below.
            val responseText = resp.body()?.use { it.string() } ?: ""
            if (!resp.isSuccessful || responseText.isBlank()) {
                throw IOException("HTTP ${resp.code()}")
            }

            val type = object : TypeToken<ApiResponse<RegionInfoDto>>() {}.type
            val apiResponse = NetworkModule.parseJson(responseText, type) as ApiResponse<RegionInfoDto>

            if (!apiResponse.isSuccess) {
                return@runCatching RegionRefreshResult(success = false)
            }

            val data = apiResponse.data
                ?: return@runCatching RegionRefreshResult(success = false)

            applyRegionInfo(data)
        }.getOrElse {
            RegionRefreshResult(success = false)
        }
    }

    private fun applyRegionInfo(info: RegionInfoDto): RegionRefreshResult {
        val nextIsp = info.isp.trim()
        if (nextIsp.isBlank()) {
            return RegionRefreshResult(success = false)
        }

        val ispChanged = nextIsp != ClientContext.isp
        val oldDomains = DomainStore.getHosts()
        val nextDomains = info.domains
            .orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // An empty domain list never counts as a change, so stored hosts are kept. For example, ["
        // a ", "a", ""] normalises to ["a"], and it is written only if it differs from the current
        // hosts.
        val domainChanged = nextDomains.isNotEmpty() && nextDomains != oldDomains

        if (!ispChanged && !domainChanged) {
            return RegionRefreshResult(success = true, ispChanged = false, domainsChanged = false)
        }

        if (ispChanged) {
            ClientContext.isp = nextIsp
        }

        if (domainChanged) {
            DomainStore.update(nextDomains)
        }

        return RegionRefreshResult(
            success = true,
            ispChanged = ispChanged,
            domainsChanged = domainChanged,
        )
    }
}
