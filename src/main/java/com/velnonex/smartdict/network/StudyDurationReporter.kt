/*
 * Queues study-duration reports in memory and sends them to the server in batches from a
 * background IO scope. enqueue adds a request under the mutex and skips keys that are already
 * pending. It then sends at once if the batch is full, or restarts a short timer. doFlush sends
 * the whole queue as one batch; on failure it puts the items back and restarts the timer, so
 * retries repeat until the server accepts them.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.ReportStudyDurationBatchReq
import com.velnonex.smartdict.network.model.ReportStudyDurationReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object StudyDurationReporter {

    /**
     * Once 30 items are queued, they are sent at once instead of waiting for the timer.
     */
    private const val MAX_BATCH_SIZE = 30
    private const val FLUSH_DELAY_MS = 2500L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val queue = ArrayList<ReportStudyDurationReq>()
    /**
     * A key stays here from enqueue until its batch is sent successfully, so re-enqueuing a
     * pending or retrying report is ignored.
     */
    private val queuedKeys = LinkedHashSet<String>()
    private var flushJob: Job? = null
    /**
     * Only one batch is on the network at a time, and doFlush returns at once while this is set.
     */
    private var flushing = false
    private val drainMutex = Mutex()

    fun enqueue(
        wordId: Int,
        durationSec: Int,
        reason: String?,
        sessionKey: String,
        idempotencyKey: String
    ) {
        // Non-positive ids or durations and blank keys are dropped silently.
        if (wordId <= 0 || durationSec <= 0 || idempotencyKey.isBlank()) return
        scope.launch {
            val shouldFlushNow = mutex.withLock {
                if (!queuedKeys.add(idempotencyKey)) return@launch
                queue.add(
                    ReportStudyDurationReq(
                        wordId = wordId,
                        durationSec = durationSec,
                        reason = reason,
                        sessionKey = sessionKey,
                        idempotencyKey = idempotencyKey
                    )
                )
                queue.size >= MAX_BATCH_SIZE
            }
            if (shouldFlushNow) {
                flush()
            } else {
                scheduleFlush()
            }
        }
    }

    fun flush() {
        // Cancelling the pending timer avoids a second flush 2.5 s later.
        flushJob?.cancel()
        scope.launch { doFlush() }
    }

    fun scheduleFlush() {
        flushJob?.cancel()
        // Each call replaces the earlier timer, so steady enqueues keep pushing the send back
        // until 2.5 s pass with none or the batch fills.
        flushJob = scope.launch {
            delay(FLUSH_DELAY_MS)
            // The send runs as a separate job, so a later cancel of flushJob cannot interrupt it
            // once it has started.
            scope.launch { doFlush() }
        }
    }

    /**
     * 挂起等待并耗尽队列（含 flush 进行中）；flush 失败的项留给定时重试。仅用于在调用端协程内等待。
     */
    suspend fun awaitDrain() {
        drainMutex.withLock {
            while (true) {
                val step = mutex.withLock {
                    when {
                        // While another flush is in flight, the loop polls every 20 ms.
                        flushing -> "wait"
                        queue.isNotEmpty() -> "flush"
                        else -> "done"
                    }
                }
                when (step) {
                    "done" -> return
                    "flush" -> {
                        // The flush runs in the reporter's scope, so a cancelled caller can't leave it half done.
                        scope.launch { doFlush() }.join()
                        // Items a failed flush put back wait for the timer's retry; the wait ends here.
                        if (mutex.withLock { queue.isNotEmpty() }) return
                    }
                    else -> delay(20)
                }
            }
        }
    }

    private suspend fun doFlush() {
        val batch = mutex.withLock {
            // A caller arriving during a send returns here, and the queued items wait for the next
            // timer.
            if (flushing || queue.isEmpty()) return
            flushing = true
            val snapshot = queue.toList()
            queue.clear()
            snapshot
        }
        val keys = batch.map { it.idempotencyKey }
        val success = withContext(Dispatchers.IO) {
            // A thrown error counts as failure, the same as a non-success response.
            runCatching {
                val api = NetworkModule.create(SmartDictWordRecordApi::class.java)
                api.reportStudyDurationBatch(ReportStudyDurationBatchReq(items = batch)).isSuccess
            }.getOrDefault(false)
        }
        mutex.withLock {
            flushing = false
            if (success) {
                keys.forEach { queuedKeys.remove(it) }
            } else {
                // Failed items go back to the front unless an item with the same key is already
                // queued, and their keys stay reserved.
                batch.forEach { failed ->
                    if (queue.none { it.idempotencyKey == failed.idempotencyKey }) {
                        queue.add(0, failed)
                    }
                }
            }
        }
        if (!success) {
            // Each failure restarts the 2.5 s timer, and there is no cap on retries.
            scheduleFlush()
        }
    }
}
