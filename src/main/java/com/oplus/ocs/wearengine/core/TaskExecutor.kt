/*
 * Shared thread pool for background work such as requests and reconnect checks. Core size is the
 * CPU count minus one, held between 2 and 4: 8 CPUs give 4, 2 CPUs give 2; the maximum is twice
 * the CPUs plus one. Idle threads, core ones included, end after 30 seconds.
 */
package com.oplus.ocs.wearengine.core

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object TaskExecutor {

    private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
    private val CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4))
    private val MAX_POOL_SIZE = CPU_COUNT * 2 + 1

    private val threadCounter = AtomicInteger(0)

    private val executor: Executor

    private val threadFactory = ThreadFactory { runnable ->
        newThread(runnable)
    }

    private val workQueue = LinkedBlockingDeque<Runnable>()

    private fun newThread(runnable: Runnable): Thread {
        // Each thread takes the next counter value in its name.
        return Thread(runnable, "WES-B #${threadCounter.incrementAndGet()}")
    }

    init {
        executor = ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 30, TimeUnit.SECONDS, workQueue, threadFactory,
            ThreadPoolExecutor.CallerRunsPolicy()
        ).apply {
            allowCoreThreadTimeOut(true)
        }
    }

    @JvmStatic
    fun execute(block: () -> Unit) {
        executor.execute { block.invoke() }
    }

}
