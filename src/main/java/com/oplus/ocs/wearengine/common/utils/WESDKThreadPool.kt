/*
 * Keeps one shared executor for the SDK, sized from the CPU count and using threads named
 * "WES-Thread#n". Callers submit work through either execute overload or take the executor itself.
 */
package com.oplus.ocs.wearengine.common.utils

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * 公用线程池
 */
object WESDKThreadPool {
	private val CPU_COUNT: Int = Runtime.getRuntime().availableProcessors()
	/**
	 * CPU count minus one, held between 2 and 4: one CPU gives 2, and eight CPUs give 4.
	 */
	private val CORE_POOL_SIZE: Int = max(2, min(CPU_COUNT - 1, 4))
	private val MAXIMUM_POOL_SIZE: Int = (CPU_COUNT * 2) + 1
	private const val KEEP_ALIVE_SECONDS: Long = 30
	private val idGenerator = AtomicInteger(0)
	private val sThreadFactory = ThreadFactory { runnable ->
		Thread(runnable, "WES-Thread#" + idGenerator.incrementAndGet())
	}
	private val sPoolWorkQueue = LinkedBlockingDeque<Runnable>()
	/**
	 * allowCoreThreadTimeOut lets even core threads exit after 30 idle seconds, so an idle pool
	 * holds no threads.
	 */
	private val pool: Executor = ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
		sPoolWorkQueue, sThreadFactory, ThreadPoolExecutor.CallerRunsPolicy()).apply { allowCoreThreadTimeOut(true) }

	@JvmStatic
	fun execute(runnable: Runnable) {
		pool.execute(runnable)
	}

	/**
	 * Java sees this overload as _execute; it wraps the lambda and submits it to the same pool.
	 */
	@JvmStatic
	@JvmName("_execute")
	fun execute(block: () -> Unit) {
		execute(Runnable(block))
	}

	@JvmStatic
	fun getExecutor(): Executor = pool
}
