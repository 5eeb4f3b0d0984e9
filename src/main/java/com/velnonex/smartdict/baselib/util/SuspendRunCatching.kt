/*
 * Catches failures from a suspending block, as a Result or as null. CancellationException is
 * rethrown before the Throwable catch, so coroutine cancellation still propagates instead of
 * turning into an ordinary failure.
 */
package com.velnonex.smartdict.baselib.util

import java.util.concurrent.CancellationException

suspend inline fun <R> suspendRunCatching(block: suspend () -> R): Result<R> {
    return try {
        Result.success(block())
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        Result.failure(t)
    }
}

/**
 * R is non-null, so a null result always means the block threw.
 */
suspend inline fun <R : Any> suspendRunCatchingOrNull(block: suspend () -> R): R? {
    return try {
        block()
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        null
    }
}
