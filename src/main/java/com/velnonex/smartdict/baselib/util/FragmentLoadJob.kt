/*
 * Runs load coroutines in the fragment's view lifecycle scope with one shared counter. Each block
 * receives the counter value from its own launch and compares it through isCurrent before applying
 * results.
 */
package com.velnonex.smartdict.baselib.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Fragment 内的加载任务。
 *
 * 每次 [launch] 递增代号；请求完成前用 [isCurrent] 判断是否仍为最新请求，避免旧数据覆盖新数据。
 * 协程在 [Fragment.getViewLifecycleOwner] 的 scope 内执行，视图销毁时自动取消。
 */
class FragmentLoadJob(private val fragment: Fragment) {

    @Volatile
    private var generation = 0L

    fun isCurrent(gen: Long): Boolean = gen == generation

    fun launch(block: suspend (Long) -> Unit) {
        // Earlier launches are not cancelled; they keep running, and only isCurrent tells them
        // they were superseded. viewLifecycleOwner throws when the fragment has no view, so launch
        // must be called while the view exists.
        generation += 1
        val gen = generation
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Only cancellation is caught; any other exception from block is not handled here.
                block(gen)
            } catch (e: CancellationException) {
                // Fragment 销毁时取消，勿当业务错误处理
            }
        }
    }
}
