/*
 * Fetches word lists page by page from two server endpoints, user lookup records and platform word
 * books. It maps each response into WordListItem rows with a badge category, then writes every
 * successful page to PageCacheStore. readCachedPage reads those pages back. Both load functions
 * call savePageToCache only after building their result. Saving and reading apply the same guards,
 * a positive userId and a blank keyword, so a page can be found only if it was saved under the key
 * built from the same launch, filter and sortMode.
 */
package com.velnonex.smartdict.word.list

import com.google.gson.Gson
import com.velnonex.smartdict.baselib.gson.SmartDictGson
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.word.WordListLaunch
import java.time.LocalDate
import org.json.JSONArray

/**
 * 单词列表分页：查词记录列表（[loadRecordsPage]）与平台词书（[loadPlatformPage]）均由服务端分页。
 *
 * 每一页处理完都写入 [PageCacheStore]（key = [WordListCacheKeys.buildKey]），
 * [readCachedPage] 读取本地缓存的一页。缓存只在 `keyword` 为空时命中/写入。
 */
object WordListRepository {

  /**
   * Both clients are created on first access, so code that never loads records or platform pages
   * never builds that client.
   */
  private val wordApi: SmartDictWordApi by lazy { NetworkModule.create(SmartDictWordApi::class.java) }
  private val recordApi: SmartDictWordRecordApi by lazy { NetworkModule.create(SmartDictWordRecordApi::class.java) }

  // 缓存 payload 的序列化。
  private val gson: Gson = SmartDictGson.instance

  /** 平台词书单页条数。 */
  const val PLATFORM_PAGE_SIZE: Int = 200
  /** 记录列表单页条数。 */
  const val RECORDS_PAGE_SIZE: Int = 200

  /** 一页列表结果。 */
  data class PagedResult(
    val ok: Boolean,
    val list: List<WordListItem> = emptyList(),
    val total: Int = 0,
    val msg: String = "",
  )

  /** 记录接口的 sourceTab：收藏 / 错题 / 最近，其余返回 null。 */
  fun resolveSourceTab(launch: WordListLaunch): String? =
    when {
      /**
       * The branch order decides overlaps. A launch with bookCode "__favorite__" and listMode
       * "recent" yields "favorite". listMode "recent" with bookCode "abc" yields "recent", because
       * the recent check runs before the non-blank bookCode branch.
       */
      launch.bookCode == "__favorite__" || launch.listMode == "favorite" -> "favorite"
      launch.bookCode == "__mistake__" -> "mistake"
      launch.listMode == "recent" -> "recent"
      launch.bookCode.isNotBlank() -> null
      launch.listMode == "all" -> null
      else -> null
    }

  /**
   * 分一页查词记录。
   *
   * [filter] 为 all 时 filter 传空；其它值原样作为 filter 传给服务端。
   * `keyword` 空白时传空，[sortMode] 原样作为 sortMode 透传服务端。
   */
  suspend fun loadRecordsPage(
    userId: Int,
    page: Int,
    launch: WordListLaunch,
    keyword: String = "",
    sortMode: String = "",
    filter: String = "all",
  ): PagedResult {
    // Anything caught by suspendRunCatching becomes a null envelope. The check below then turns it
    // into a failed PagedResult with the default message.
    val envelope = suspendRunCatching {
      val sourceTab = resolveSourceTab(launch)
      // "all" becomes null here and then an empty string in the call. Any other value is passed
      // unchanged.
      val filterParam = filter.takeIf { it != "all" }
      recordApi.listForMiniApp(
        mode = sourceTab.orEmpty(),
        bookCode = launch.bookCode.takeIf { it.isNotBlank() }.orEmpty(),
        filter = filterParam.orEmpty(),
        keyword = keyword.takeIf { it.isNotBlank() }.orEmpty(),
        sortMode = sortMode,
        page = page,
        pageSize = RECORDS_PAGE_SIZE,
      )
    }.getOrNull()
    // A response counts as a failure when it is missing, not successful, or has no data. The
    // server msg is used when present; otherwise the default text is used.
    if (envelope == null || !envelope.isSuccess || envelope.data == null) {
      return PagedResult(ok = false, msg = envelope?.msg ?: "加载失败")
    }
    val dto = envelope.data!!
    val bookCode = launch.bookCode
    val listMode = launch.listMode
    // The row id prefers wordId when it is positive and falls back to the record id. For example,
    // wordId 0 and id 57 give "57". learnedAt and favoriteAt keep only their first ten characters.
    val itemsRaw = dto.list.map { item ->
      val shortDef = item.shortDef.orEmpty()
      // 优先取 lastSeenAt，其次 learnedAt，都为空时用今天。
      val learned = item.lastSeenAt.orEmpty().ifBlank { item.learnedAt.orEmpty() }.takeIf { it.isNotBlank() }?.take(10)
        ?: LocalDate.now().toString()
      WordListItem(
        id = (item.wordId.takeIf { it > 0 } ?: item.id).toString(),
        wordId = item.wordId,
        spell = item.spell.orEmpty(),
        shortDef = shortDef,
        encounterCount = item.encounterCount,
        wrongCount = item.wrongCount,
        mastered = item.mastered,
        favorite = item.favorite,
        learnedAt = learned,
        favoriteAt = item.favoriteAt.take(10),
      )
    }
    // 按收藏 / 错题 / 已掌握给本页词条定徽章类别。
    val effTab = when {
      // The badge category comes from launch.filter, not from the filter argument. "wrong" shares
      // the "mistake" category with the mistake book. The bookCode checks run first, so a favorite
      // list stays "favorite" whatever its filter.
      bookCode == "__favorite__" || listMode == "favorite" -> "favorite"
      bookCode == "__mistake__" -> "mistake"
      launch.filter == "mastered" -> "mastered"
      launch.filter == "wrong" -> "mistake"
      else -> ""
    }
    val list = itemsRaw.map { WordListBadge.withBadge(it, effTab) }

    val result = PagedResult(ok = true, list = list, total = dto.total)
    // The page is cached before it is returned. savePageToCache drops it silently when the keyword
    // is non-blank or the userId is not positive.
    savePageToCache(userId, launch, filter, sortMode, keyword, page, result)
    return result
  }

  /** 非空、非虚拟列表（收藏 / 错题）且不带自定义词本前缀 `ub_` 的词书码。 */
  fun isCustomListCode(code: String): Boolean =
    code.isNotBlank() && code != "__favorite__" && code != "__mistake__" && !code.startsWith("ub_")

  /** 列表是否由词书或筛选条件限定（而非不带筛选的全部记录）。 */
  fun isServerPagedLaunch(launch: WordListLaunch): Boolean =
    launch.sourcePlatform && isCustomListCode(launch.bookCode) || launch.listMode == "recent" || launch.listMode == "favorite" ||
      launch.bookCode.isNotBlank() || launch.filter == "mastered" || launch.filter == "wrong"

  /**
   * 按页拉取平台词书词条（服务端分页），total 由响应给出。
   */
  suspend fun loadPlatformPage(userId: Int, bookCode: String, page: Int, pageSize: Int = PLATFORM_PAGE_SIZE, sortMode: String = "", launch: WordListLaunch, filter: String = "all", keyword: String = ""): PagedResult {
    // 只有 sortMode 为 alpha 时才传给服务端，其余传空。
    val sortParam = if (sortMode == "alpha") "alpha" else null
    // 关键词 trim 后非空才传，否则传空。
    val search = keyword.trim().takeIf { it.isNotBlank() }
    // A missing sort or search value is sent as an empty string rather than omitted.
    val envelope = suspendRunCatching { wordApi.getPlatformWordList(bookCode, page, pageSize, sortParam.orEmpty(), search.orEmpty()) }.getOrNull()
    if (envelope == null || !envelope.isSuccess || envelope.data == null) return PagedResult(ok = false, msg = envelope?.msg ?: "加载失败")
    val dto = envelope.data!!
    val list = dto.list.map { entry ->
      val zh = entry.zhDefs.orEmpty()
      // zhDefs is read as a JSON array and its first element is taken. For example, ["a","b"]
      // gives "a". If parsing or indexing fails, as with plain text "hello" or an empty array, the
      // first 80 characters of the raw string are used instead.
      val short = if (zh.isBlank()) "" else runCatching { JSONArray(zh).getString(0) }.getOrElse { zh.take(80) }
      // An entry whose id is zero or negative gets the hashCode of its spell text as its row id.
      WordListItem(
        id = entry.id.takeIf { it > 0 }?.toString() ?: entry.spell.orEmpty().hashCode().toString(),
        wordId = entry.id,
        spell = entry.spell.orEmpty(),
        shortDef = short,
        encounterCount = entry.encounterCount,
        mastered = entry.mastered,
        favorite = entry.favorite,
        learnedAt = LocalDate.now().toString(),
      )
    }
    // 平台词书词条不分徽章类别。
    val withBadge = list.map { WordListBadge.withBadge(it, "") }
    val result = PagedResult(ok = true, list = withBadge, total = dto.total)
    // The cache key is built from launch, filter, sortMode and keyword; the bookCode argument is
    // not part of it.
    savePageToCache(userId = userId, launch = launch, filter = filter, sortMode = sortMode, keyword = keyword, page = page, result = result)
    return result
  }

  /**
   * 把一页结果写入本地分页缓存；仅在 userId 有效、结果成功且 `keyword` 为空时写入。
   */
  suspend fun savePageToCache(
    userId: Int,
    launch: WordListLaunch,
    filter: String,
    sortMode: String,
    keyword: String,
    page: Int,
    result: PagedResult,
  ) {
    // Failed results and non-positive user ids are never written.
    if (userId <= 0 || !result.ok) return
    if (keyword.isNullOrBlank().not()) return
    val cacheKey = WordListCacheKeys.buildKey(launch, filter, sortMode, keyword)
    val payload = WordListPageCachePayload(list = result.list, total = result.total)
    // The total is stored alongside the JSON payload of the list.
    PageCacheStore.saveWordListPage(userId, cacheKey, page, result.total, gson.toJson(payload))
  }

  /**
   * 读本地缓存的一页。仅在 `keyword` 为空时命中；未命中或解析失败返回 null。
   */
  suspend fun readCachedPage(
    userId: Int,
    page: Int,
    launch: WordListLaunch,
    filter: String,
    sortMode: String,
    keyword: String,
  ): PagedResult? {
    // These guards mirror those in savePageToCache, so a lookup returns null for any request that
    // could never have been saved.
    if (userId <= 0) return null
    if (keyword.isNullOrBlank().not()) return null
    val cacheKey = WordListCacheKeys.buildKey(launch, filter, sortMode, keyword)
    val entity = PageCacheStore.loadWordListPage(cacheKey, page) ?: return null
    // A payload that cannot be parsed is treated as a cache miss rather than raising an error.
    val payload = runCatching {
      gson.fromJson(entity.itemsJson, WordListPageCachePayload::class.java)
    }.getOrNull() ?: return null
    return PagedResult(ok = true, list = payload.list, total = payload.total)
  }
}
