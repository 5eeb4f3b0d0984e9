/*
 * Keeps pronunciation MP3s in a cache directory, naming each file by a hash of its storage object
 * key. Each download streams into a .part file and is renamed to .mp3 once complete. initialize
 * must run first; before that the lookup and download entry points return null or false.
 * streamToCache registers one deferred per raw URL in inFlight, so concurrent callers for that URL
 * wait for the first caller's result, while downloadMutex lets only one download run at a time
 * across all URLs. Reads refresh the file's modification time, and trimCache uses that time to
 * evict the oldest finished files.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.util.hashToHex
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * 发音音频持久缓存。
 * 同一 URL 并发下载去重。
 * 下载过程中落到 [.mp3.part]；完整后重命名为 [.mp3]。
 */
object PronunciationAudioCache {

    /**
     * Only finished .mp3 files count toward this limit; trimCache deletes the surplus.
     */
    private const val MAX_CACHE_FILES = 400
    /**
     * A finished .mp3 shorter than this is not reported as cached by getCachedPath.
     */
    private const val MIN_FILE_BYTES = 256L
    /**
     * Size at which a .part file counts as playable and onReadyToPlay fires during the download.
     */
    private const val MIN_PLAY_BYTES = 4096

    /**
     * Until initialize runs, getCacheFile and getPartFile throw
     * UninitializedPropertyAccessException, which is why the other entry points check
     * isInitialized first.
     */
    private lateinit var cacheDir: File
    /**
     * SupervisorJob keeps one failed touch or trim job from cancelling the others.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 保证同一时间只有一个下载流 */
    private val downloadMutex = Mutex()

    /** 同一 URL 去重：后续请求等待同一下载结果 */
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    fun getCachedPath(rawUrl: String): String? {
        if (!::cacheDir.isInitialized) return null
        val file = getCacheFile(rawUrl)
        if (file.isFile && file.length() >= MIN_FILE_BYTES) {
            touchAsync(file)
            return file.absolutePath
        }
        return null
    }

    /** 下载过程中若 .part 已可播，返回路径供提前起播 */
    fun getPartialPath(rawUrl: String): String? {
        if (!::cacheDir.isInitialized) return null
        val part = getPartFile(rawUrl)
        if (part.isFile && part.length() >= MIN_PLAY_BYTES) {
            return part.absolutePath
        }
        return null
    }

    /** 文件名取 COS 对象 key（无则取去空白的原 URL）的哈希，签名参数不影响文件名 */
    fun getCacheFile(rawUrl: String): File {
        // The object key does not change when a URL is signed again, so all signed variants of one
        // object map to the same file.
        val key = CosSigner.getObjectKey(rawUrl) ?: rawUrl.trim()
        val name = "${key.hashCode().hashToHex()}.mp3"
        return File(cacheDir, name)
    }

    fun getPartFile(rawUrl: String): File {
        val key = CosSigner.getObjectKey(rawUrl) ?: rawUrl.trim()
        val name = "${key.hashCode().hashToHex()}.mp3.part"
        return File(cacheDir, name)
    }

    fun initialize(app: SmartDictApplication) {
        cacheDir = File(app.cacheDir, "pronunciation_audio").also { it.mkdirs() }
    }

    fun deleteCached(rawUrl: String) {
        if (!::cacheDir.isInitialized) return
        runCatching { getCacheFile(rawUrl).delete() }
        runCatching { getPartFile(rawUrl).delete() }
    }

    /** 等待可播放的 .mp3 或 .part。 */
    suspend fun awaitPlayablePath(rawUrl: String): String? = withContext(Dispatchers.IO) {
        // Tries the finished file, then the partial file, then waits for an in-flight download of
        // this URL. The wait ends only when the download finishes, not when the part file first
        // becomes playable.
        getCachedPath(rawUrl)?.let { return@withContext it }
        getPartialPath(rawUrl)?.let { return@withContext it }
        inFlight[rawUrl]?.await()
        getCachedPath(rawUrl) ?: getPartialPath(rawUrl)
    }

    /**
     * 单流落盘；写入达到可播大小（或下载结束）时调用 [onReadyToPlay]。
     * 同一 URL 仅一主下载。
     */
    suspend fun streamToCache(
        rawUrl: String,
        signedUrl: String,
        onReadyToPlay: ((String) -> Unit)?,
    ): Boolean {
        if (!::cacheDir.isInitialized || signedUrl.isBlank()) return false
        getCachedPath(rawUrl)?.let { p ->
            onReadyToPlay?.invoke(p)
            return true
        }

        // putIfAbsent is atomic, so exactly one concurrent caller sees null and becomes the owner
        // that downloads.
        val gate = CompletableDeferred<Boolean>()
        val owner = inFlight.putIfAbsent(rawUrl, gate)
        if (owner != null) {
            // If the owner threw, the gate is completed with false, so a waiter returns false
            // instead of rethrowing. On success it prefers the .mp3 and falls back to the .part.
            val ok = owner.await()
            if (ok) {
                getCachedPath(rawUrl)?.let { p ->
                    onReadyToPlay?.invoke(p)
                } ?: run {
                    getPartialPath(rawUrl)?.let { p -> onReadyToPlay?.invoke(p) }
                }
            }
            return ok
        }

        return try {
            // The mutex is global, so a download for a second URL waits until the current one
            // ends.
            downloadMutex.withLock {
                downloadAndCache(rawUrl, signedUrl, onReadyToPlay)
            }.also { gate.complete(it) }
        } catch (e: Throwable) {
            // Completing the gate before rethrowing keeps waiters from suspending forever.
            gate.complete(false)
            throw e
        } finally {
            // Removing the entry lets a later call start a fresh download, for example after a
            // failure.
            inFlight.remove(rawUrl)
        }
    }

    /* ---------- 内部 ---------- */

    private suspend fun downloadAndCache(
        rawUrl: String,
        signedUrl: String,
        onReadyToPlay: ((String) -> Unit)?,
    ): Boolean {
        // A previous holder of the mutex may already have cached this URL.
        getCachedPath(rawUrl)?.let { p ->
            onReadyToPlay?.invoke(p)
            return true
        }
        val dest = getCacheFile(rawUrl)
        val part = getPartFile(rawUrl)
        part.parentFile?.mkdirs()
        // Clears a leftover part so writing starts at zero bytes.
        runCatching { part.delete() }

        val request = okhttp3.Request.Builder().url(signedUrl).get().build()
        return runCatching {
            NetworkModule.directClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val body = response.body ?: return@use false
                val contentType = body.contentType()?.toString()?.lowercase().orEmpty()
                // 跳过 HTML / 文本响应
                if (contentType.contains("html") || contentType.startsWith("text/")) return@use false
                var total = 0L
                var notified = false
                body.byteStream().use { stream ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        // When the job is cancelled the loop stops. The ensureActive below then
                        // throws, and onFailure deletes the part and rethrows.
                        while (kotlinx.coroutines.currentCoroutineContext().let { it[Job]?.isActive != false }) {
                            val n = stream.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            total += n
                            // Example: reads of 3000 and then 3000 bytes give a total of 6000,
                            // which is at least 4096, so the callback fires once with the .part
                            // path.
                            if (onReadyToPlay != null && !notified && total >= MIN_PLAY_BYTES) {
                                onReadyToPlay.invoke(part.absolutePath)
                                notified = true
                            }
                        }
                    }
                }
                kotlinx.coroutines.currentCoroutineContext().ensureActive()
                dest.delete()
                // If the rename fails, copying and then deleting gives the same end state.
                if (!part.renameTo(dest)) {
                    part.copyTo(dest, overwrite = true)
                    part.delete()
                }
                // A body shorter than 4096 bytes still notifies once at the end, unless it
                // was empty, with the finished file, which stays where it is.
                if (onReadyToPlay != null && !notified && total > 0) {
                    onReadyToPlay.invoke(dest.absolutePath)
                }
                // Fresh files get a current timestamp so trimCache evicts them last.
                ioScope.launch { touchFile(dest) }
                ioScope.launch { trimCache() }
                true
            }
        }.onFailure {
            part.delete()
            // Cancellation is rethrown; every other failure becomes false through getOrDefault.
            if (it is CancellationException) throw it
        }.getOrDefault(false)
    }

    private fun touchAsync(file: File) {
        ioScope.launch { touchFile(file) }
    }

    private fun touchFile(file: File) {
        runCatching { file.setLastModified(System.currentTimeMillis()) }
    }

    /** 超出上限时删除最久未访问的文件 */
    private fun trimCache() {
        if (!::cacheDir.isInitialized) return
        val dir = cacheDir
        val files = dir.listFiles()?.filter { f ->
            f.isFile && f.name.endsWith(".mp3") && !f.name.endsWith(".part")
        }.orEmpty()
        if (files.size <= MAX_CACHE_FILES) return
        // Example: with 403 files, the 3 with the oldest modification times are deleted.
        files.sortedBy { it.lastModified() }
            .take(files.size - MAX_CACHE_FILES)
            .forEach { runCatching { it.delete() } }
    }

    // ── Debug ────────────────────────────────────────────

    data class AudioCacheFileEntry(
        val name: String,
        val sizeBytes: Long,
        val lastModifiedMs: Long,
    )

    data class AudioCacheDebugSnapshot(
        val directory: String?,
        val fileCount: Int,
        val totalBytes: Long,
        val files: List<AudioCacheFileEntry>,
    )

    fun debugSnapshot(): AudioCacheDebugSnapshot {
        val dir = if (!::cacheDir.isInitialized) null else cacheDir
        if (dir == null) {
            return AudioCacheDebugSnapshot(null, 0, 0L, emptyList())
        }
        /**
         * Unlike trimCache, this also lists .part files, sorted newest first.
         */
        val files = dir.listFiles()
            ?.filter { f -> f.isFile && (f.name.endsWith(".mp3") || f.name.endsWith(".mp3.part")) }
            ?.map { f ->
                AudioCacheFileEntry(f.name, f.length(), f.lastModified())
            }
            ?.sortedByDescending { it.lastModifiedMs }
            ?: emptyList()
        val total = files.sumOf { it.sizeBytes }
        return AudioCacheDebugSnapshot(dir.absolutePath, files.size, total, files)
    }
}
