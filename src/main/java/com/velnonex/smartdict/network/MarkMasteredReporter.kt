/*
 * Reports a per-word mastered value to the server on a background IO scope, sending each
 * submission at once and holding failed ones for a batched resend. All sets, the queue and the
 * flag are touched only under mutex, while network calls run outside it. On success a word moves
 * from inFlight to acknowledged; on failure it goes to the retry queue. doFlush sends that queue
 * as one batch request, and awaitDrain polls the state until nothing is pending.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.MarkMasteredBatchReq
import com.velnonex.smartdict.network.model.MarkMasteredReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 标记掌握状态上报（精简版）
 *
 * - submit(item)：提交一个上报任务，立即发送；失败则放入重试队列。
 * - flush()：补发重试队列中的失败项。
 */
object MarkMasteredReporter {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val retryQueue = mutableListOf<MarkMasteredItem>()
    /**
     * Mirrors the word ids in retryQueue, so queueForRetry keeps at most one queued item per word.
     */
    private val retryWordIds = mutableSetOf<Int>()
    private val inFlight = mutableSetOf<Int>()
    private val acknowledged = mutableSetOf<Int>()
    /**
     * Holds the last confirmed item for each word; submit skips only when the new value matches
     * it, so changing a word's value sends again.
     */
    private val acknowledgedItems = mutableMapOf<Int, MarkMasteredItem>()
    /**
     * True while a batch runs outside the lock; it blocks a second concurrent flush and makes
     * awaitDrain wait.
     */
    private var flushing = false

    /**
     * 提交一个上报任务。若当前词已按相同取值确认或已有请求在飞行，则跳过本次调用。
     */
    fun submit(item: MarkMasteredItem) {
        // Non-positive ids are dropped before any coroutine starts.
        if (item.wordId <= 0) return

        scope.launch {
            mutex.withLock {
                if (acknowledged.contains(item.wordId) &&
                    acknowledgedItems[item.wordId]?.value == item.value) return@launch
                if (inFlight.contains(item.wordId)) return@launch
                // Clearing the acknowledgement lets a failure of this new value be queued, since
                // queueForRetry refuses acknowledged ids.
                acknowledged.remove(item.wordId)
                inFlight.add(item.wordId)
            }

            val success = sendOne(item)

            mutex.withLock {
                inFlight.remove(item.wordId)
                if (success) {
                    acknowledged.add(item.wordId)
                    acknowledgedItems[item.wordId] = item
                    // A success replaces any older queued value for the same word: if false failed
                    // earlier and true now succeeds, the false entry is removed.
                    retryQueue.removeAll { it.wordId == item.wordId }
                    retryWordIds.remove(item.wordId)
                } else {
                    queueForRetry(item)
                }
            }
        }
    }

    /**
     * 立即补发一次重试队列中的失败项。
     */
    fun flush() {
        scope.launch { doFlush() }
    }

    private fun queueForRetry(item: MarkMasteredItem) {
        // Only the first failing item per word is kept; a later failing value for that word is
        // dropped.
        if (item.wordId in retryWordIds) return
        if (item.wordId in acknowledged) return
        retryWordIds.add(item.wordId)
        retryQueue.add(item)
    }

    /** 将重试队列中的项合并为一次批量请求补发，失败的项重新入队 */
    suspend fun doFlush() {
        val snapshot: List<MarkMasteredItem>
        mutex.withLock {
            if (flushing || retryQueue.isEmpty()) return
            flushing = true
            // The queue is emptied under the lock, so single sends that fail during the batch are
            // queued again.
            snapshot = retryQueue.toList()
            retryQueue.clear()
            retryWordIds.clear()
        }

        val success = runCatching {
            val api = NetworkModule.create(SmartDictWordRecordApi::class.java)
            val req = MarkMasteredBatchReq(snapshot.map {
                MarkMasteredReq(it.wordId, it.value, it.bookCode, it.sortOrder)
            })
            val resp = api.markMasteredBatch(req)
            resp.isSuccess
        }

        mutex.withLock {
            flushing = false
            if (success.getOrDefault(false)) {
                snapshot.forEach { acknowledged.add(it.wordId); acknowledgedItems[it.wordId] = it }
            } else {
                // Each snapshot item goes back through queueForRetry, which skips words
                // acknowledged or queued in the meantime.
                snapshot.forEach { queueForRetry(it) }
            }
        }
    }

    private suspend fun sendOne(item: MarkMasteredItem): Boolean {
        return runCatching {
            val api = NetworkModule.create(SmartDictWordRecordApi::class.java)
            val req = MarkMasteredReq(item.wordId, item.value, item.bookCode, item.sortOrder)
            val resp = api.markMastered(req)
            resp.isSuccess
        }.getOrDefault(false)
    }

    private val drainMutex = Mutex()

    /**
     * 等待所有在飞行的请求完成，并批量补发重试队列中的剩余项；补发失败的项留待下次 flush。
     */
    suspend fun awaitDrain() {
        // Concurrent awaitDrain callers run one at a time.
        drainMutex.withLock {
            while (true) {
                val status = mutex.withLock {
                    if (inFlight.isNotEmpty() || flushing) "wait"
                    else if (retryQueue.isNotEmpty()) { "flush" }
                    else "done"
                }
                // In-flight sends and a running batch are polled every 20 ms, because nothing
                // signals when they finish.
                when (status) {
                    "wait" -> kotlinx.coroutines.delay(20)
                    "flush" -> {
                        doFlush()
                        // Items a failed batch put back wait for the next flush; the wait ends here.
                        if (mutex.withLock { retryQueue.isNotEmpty() }) return
                    }
                    "done" -> return
                }
            }
        }
    }
}
