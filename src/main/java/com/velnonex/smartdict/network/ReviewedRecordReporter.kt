/*
 * Sends reviewed-word records to the server in the background on the IO dispatcher, keeping at
 * most one request per word in flight and queueing failed records for resending. submit sends new
 * items, doFlush resends the retry queue, and awaitDrain waits for both to settle before flushing
 * once more. The queue, its id set, the in-flight set and the flushing flag are only read or
 * changed while holding mutex.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.RecordStudyReq
import com.velnonex.smartdict.network.model.StudyRecordActionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// 已复习记录上报：并发控制、失败重试
object ReviewedRecordReporter {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val retryQueue = mutableListOf<ReviewedRecordItem>()
    /**
     * Mirrors the word ids in retryQueue so each word is queued at most once.
     */
    private val retryWordIds = mutableSetOf<Int>()
    private val inFlight = mutableSetOf<Int>()
    private val drainMutex = Mutex()
    private var flushing: Boolean = false

    /**
     * Drops the item if its word is already queued; inside this object it is only called while
     * mutex is held.
     */
    fun enqueueRetry(item: ReviewedRecordItem) {
        if (retryWordIds.contains(item.wordId)) return
        retryWordIds.add(item.wordId)
        retryQueue.add(item)
    }

    fun flush() {
        scope.launch { doFlush() }
    }

    fun submit(item: ReviewedRecordItem, onSuccess: ((StudyRecordActionDto) -> Unit)? = null) {
        if (item.wordId <= 0) return
        scope.launch {
            val canSend = mutex.withLock {
                // A second submit for a word that is still being sent returns false and is
                // dropped, with no retry and no callback.
                if (inFlight.contains(item.wordId)) return@withLock false
                inFlight.add(item.wordId)
                true
            }
            if (!canSend) return@launch
            val (ok, action) = sendOne(item)
            mutex.withLock {
                inFlight.remove(item.wordId)
                if (ok) {
                    // A success also clears any older queued retry for the same word.
                    retryQueue.removeAll { it.wordId == item.wordId }
                    retryWordIds.remove(item.wordId)
                } else {
                    enqueueRetry(item)
                }
            }
            if (ok && action != null) onSuccess?.invoke(action)
        }
    }

    // 等待当前并发请求清空并补发失败队列
    suspend fun awaitDrain() {
        drainMutex.withLock {
            while (true) {
                // Polls every 20 ms until no submit is sending and no flush is running.
                val idle = mutex.withLock { inFlight.isEmpty() && !flushing }
                if (idle) break
                delay(20)
            }
            val shouldFlush = mutex.withLock { retryQueue.isNotEmpty() }
            if (shouldFlush) {
                doFlush()
            }
        }
    }

    suspend fun doFlush() {
        val toSend = mutex.withLock {
            // The flushing flag keeps two flushes from sending the same snapshot; clearing
            // retryWordIds lets failures below be queued again.
            if (flushing || retryQueue.isEmpty()) return
            flushing = true
            val list = retryQueue.toMutableList()
            retryQueue.clear()
            retryWordIds.clear()
            list
        }

        for (item in toSend) {
            val ok = sendOne(item).first
            mutex.withLock {
                if (!ok) {
                    enqueueRetry(item)
                }
            }
        }

        mutex.withLock {
            flushing = false
        }
    }

    // 请求失败或抛出异常时返回 (false, null)
    suspend fun sendOne(item: ReviewedRecordItem): Pair<Boolean, StudyRecordActionDto?> {
        // Every record is sent as a correct review, and any exception becomes (false, null).
        return runCatching {
            val api = NetworkModule.create(SmartDictWordRecordApi::class.java)
            val resp = api.recordStudy(
                RecordStudyReq(
                    wordId = item.wordId,
                    result = "correct",
                    bookCode = item.bookCode,
                    sortOrder = item.sortOrder,
                    review = true
                )
            )
            resp.isSuccess to resp.data
        }.getOrElse { false to null }
    }
}
