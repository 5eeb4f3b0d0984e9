/*
 * Wraps the buddy, profile and word-record APIs in one singleton whose loaders turn request
 * failures into an empty list, null or false, while the try/catch paths rethrow coroutine
 * cancellation. The main path is loadPageData: it fetches sent invites, received invites and the
 * home summary in parallel with the profile. It maps them into a PageData through BuddyUiMapper,
 * signs the avatar URLs with refreshAvatarSignatures and saves the result to the per-user page
 * cache. The action methods report only whether the server call succeeded.
 */
package com.velnonex.smartdict.buddy

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.api.SmartDictBuddyRecordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.model.BuddyActionReq
import com.velnonex.smartdict.network.model.BuddyInviteFromShareReq
import com.velnonex.smartdict.network.model.BuddyListDto
import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.network.model.BuddyToggleSubReq
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.UserProfileDto
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import java.util.concurrent.CancellationException

/** 密友相关请求的仓库。 */
object BuddyRepository {

    /**
     * Fetches only the first page of up to 50 buddies; a non-success response, a null body or
     * list, or any thrown error gives an empty list.
     */
    suspend fun loadBuddies(): List<BuddyRecordDto> {
        return try {
            // 请求失败或出错时统一降级为空列表。
            val response = api.listBuddies(page = 1, pageSize = 50)
            (if (response.isSuccess) response else null)?.data?.list ?: emptyList()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the catch-all so the coroutine still stops;
            // otherwise the Throwable branch would swallow it.
            throw cancelled
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Returns the current user's profile for appId, or null on a non-success response or any
     * error.
     */
    suspend fun loadProfile(): UserProfileDto? {
        return try {
            val response = profileApi.getCurrentProfile(appId)
            if (response.isSuccess) response.data else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Follows the same success-or-null pattern as loadProfile, for the home summary that carries
     * study-day counts.
     */
    suspend fun loadSummary(): HomeSummaryDto? {
        return try {
            val response = wordApi.homeSummary()
            if (response.isSuccess) response.data else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            null
        }
    }

	/**
	 * Built on first access through ServiceFactory, so the API client exists only once a request
	 * needs it.
	 */
	private val api: SmartDictBuddyRecordApi by lazy { ServiceFactory.create(SmartDictBuddyRecordApi::class.java) }

	private val profileApi: SmartUserProfileApi by lazy { ServiceFactory.create(SmartUserProfileApi::class.java) }

	private val wordApi: SmartDictWordRecordApi by lazy { ServiceFactory.create(SmartDictWordRecordApi::class.java) }

	val appId: Int = ClientContext.APP_ID.toInt()

	/** 空白地址不签名，返回 null。 */
	suspend fun signUrl(url: String, sign: String?): String? {
		// Blank or whitespace-only URLs stop here, so "  " gives null without calling the signer;
		// otherwise the previous signed value is handed to CosSigner for reuse.
		val u = url.takeIf { it.isNotBlank() } ?: return null
		return CosSigner.signOrReuse(u, sign)
	}

	/** 首页/卡片读缓存。 */
	fun loadCachedPage(): PageData? {
		// Without a user service, or with a user id that is not positive, there is no per-user
		// cache, so null is returned.
		val uid = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
		if (uid <= 0) return null
		val key = "smartdict_tab_cache_buddy_page_$uid"
		return PageCacheStore.loadJson(PageData::class.java, key)
	}

	/** 写入页面缓存（与 loadCachedPage 同一 key）。 */
	private fun saveCachedPage(page: PageData) {
		val uid = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
		// Skips the write when no positive user id is available.
		if (uid > 0) PageCacheStore.saveJson(page, TabCacheKeys.buddyPageKey(uid))
	}

	data class PageData(
		val me: BuddyUiMapper.MeCard,
		val sent: List<BuddyUiMapper.InviteSentRow>,
		val received: List<BuddyUiMapper.InviteReceivedRow>,
		val pendingCount: Int,
		val myStudyDays: Int
	)

	/** 首页一次加载全部列表数据。 */
	suspend fun loadPageData(): PageData? = try {
		/**
		 * coroutineScope ties the async requests to this call: if any of them or the profile
		 * request throws, the siblings are cancelled and the catch below returns null.
		 */
		coroutineScope {
			val sentDeferred = async { loadSent() }
			val receivedDeferred = async { loadReceived() }
			// Unlike loadSent and loadReceived, this request has no wrapper, so its exception
			// fails the whole page load.
			val summaryDeferred = async { wordApi.homeSummary().takeIf { it.isSuccess }?.data }
			// The profile is fetched on the current coroutine while the other three requests run
			// concurrently.
			val profile = profileApi.getCurrentProfile(appId).takeIf { it.isSuccess }?.data
			val received = receivedDeferred.await().map { BuddyUiMapper.mapInviteReceived(it) }
			val summary = summaryDeferred.await()
			// pendingCount counts the received rows with PENDING status; for the statuses PENDING,
			// PENDING and one other, it is 2.
			val page = PageData(
				me = BuddyUiMapper.mapMeCard(profile, summary),
				sent = sentDeferred.await().map { BuddyUiMapper.mapInviteSent(it) },
				received = received,
				pendingCount = received.count { it.status == BuddyUiMapper.InviteStatus.PENDING },
				myStudyDays = summary?.studyDaysCount ?: 0
			)
			// Only the page with signed avatars is cached.
			refreshAvatarSignatures(page).also { saveCachedPage(it) }
		}
	} catch (e: CancellationException) {
		throw e
	} catch (e: Throwable) {
		null
	}

	/** 头像签名刷新。 */
	suspend fun refreshAvatarSignatures(data: PageData): PageData {
		// Each avatar is re-signed, with its current signed URL passed in for reuse; rows whose
		// raw URL is blank end up with a null signed URL.
		val meSigned = data.me.copy(
			avatarSignedUrl = signUrl(data.me.avatarUrl, data.me.avatarSignedUrl),
		)
		val sent = data.sent.map {
			it.copy(peerAvatarSignedUrl = signUrl(it.peerAvatarUrl, it.peerAvatarSignedUrl))
		}
		val received = data.received.map {
			it.copy(peerAvatarSignedUrl = signUrl(it.peerAvatarUrl, it.peerAvatarSignedUrl))
		}
		return data.copy(me = meSigned, sent = sent, received = received)
	}

	/** 待确认搭子（我发出）。 */
	suspend fun loadSent(): List<BuddyRecordDto> {
		// getOrNull turns any thrown error into null, and a null or failed response falls back to
		// an empty list of at most 50 records.
		val r = suspendRunCatching { api.listSent(page = 1, pageSize = 50) }.getOrNull()
		return r?.takeIf { it.isSuccess }?.data?.list ?: emptyList()
	}

	/** 待我确认（接收到的邀请）。 */
	suspend fun loadReceived(): List<BuddyRecordDto> {
		val r = suspendRunCatching { api.listReceived(page = 1, pageSize = 50) }.getOrNull()
		return r?.takeIf { it.isSuccess }?.data?.list ?: emptyList()
	}

	/**
	 * Returns true only when a response arrived and reported success; thrown errors and failed
	 * responses both give false.
	 */
	suspend fun accept(recordId: Int): Boolean {
		val r = suspendRunCatching { api.acceptInvite(BuddyActionReq(recordId)) }.getOrNull()
		return r?.isSuccess == true
	}

	/**
	 * Uses the same true-only-on-success rule as accept.
	 */
	suspend fun decline(recordId: Int): Boolean {
		val r = suspendRunCatching { api.declineInvite(BuddyActionReq(recordId)) }.getOrNull()
		return r?.isSuccess == true
	}

	suspend fun cancel(recordId: Int): Boolean {
		val r = suspendRunCatching { api.cancelInvite(BuddyActionReq(recordId)) }.getOrNull()
		return r?.isSuccess == true
	}

	/** 从分享发起搭子邀请。 */
	suspend fun inviteFromShare(inviterUserId: Int): BuddyRecordDto? {
		val r = suspendRunCatching {
			api.inviteFromShare(BuddyInviteFromShareReq(inviterUserId))
		}.getOrNull()
		return r?.takeIf { it.isSuccess }?.data
	}

	suspend fun loadDetailRaw(recordId: Int): BuddyRecordDto? {
		val r = suspendRunCatching { api.getDetail(recordId) }.getOrNull()
		return r?.takeIf { it.isSuccess }?.data
	}

	/** 搭子后端详情 + 详情页所需 TA 侧字段（含头像签名）。 */
	suspend fun loadDetail(recordId: Int, myDays: Int, avatarSign: String?): BuddyUiMapper.BuddyDetailUi? {
		val dto = loadDetailRaw(recordId) ?: return null
		// A positive myDays from the caller avoids an extra summary request; otherwise the days
		// come from the home summary, and any failure or missing value becomes 0.
		val d = if (myDays > 0) {
			myDays
		} else {
			val days = try {
				wordApi.homeSummary().takeIf { it.isSuccess }?.data?.studyDaysCount
			} catch (e: CancellationException) {
				throw e
			} catch (e: Throwable) {
				null
			}
			days ?: 0
		}
		val meId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
		// If the current user sent the invite, the recipient's avatar is shown, otherwise the
		// sender's; without a user service, meId is 0.
		val avatarRaw = if (dto.fromUserId == meId) dto.toAvatarUrl else dto.fromAvatarUrl
		// Tries to reuse the given signature first; if that gives null, it signs again without
		// one. A null or blank avatar makes both calls return null.
		val avatarSigned = signUrl(avatarRaw.orEmpty(), avatarSign)
			?: signUrl(avatarRaw.orEmpty(), null)
		return BuddyUiMapper.mapBuddyDetailUi(dto, d, avatarSigned)
	}

	/** 上报是否订阅该搭子。 */
	suspend fun toggleSubscribe(recordId: Int, subscribed: Boolean?): Boolean {
		// A null subscribed value is passed into the request unchanged.
		val r = suspendRunCatching { api.toggleSubscribe(BuddyToggleSubReq(recordId, subscribed)) }.getOrNull()
		return r?.isSuccess == true
	}

	/** 移除搭子。 */
	suspend fun removeBuddy(recordId: Int): Boolean {
		val r = suspendRunCatching { api.removeBuddy(BuddyActionReq(recordId)) }.getOrNull()
		return r?.isSuccess == true
	}
}
