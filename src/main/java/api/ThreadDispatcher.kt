/*
 * Moves work between a cached pool of daemon background threads and the Android main thread.
 * Callers can post main-thread work, block until it finishes, suspend a coroutine while a block
 * runs on the pool, or submit a task and keep its handle. shutdown stops both sides.
 */
package api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.suspendCoroutine

internal class ThreadDispatcher {

    /**
     * Threads are daemons named "crs-partner-ble-sdk", so idle pool threads do not keep the
     * process alive.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "crs-partner-ble-sdk").apply {
            isDaemon = true
        }
    }
    val mainHandler = Handler(Looper.getMainLooper())

    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    fun runOnMainThreadBlocking(block: () -> Unit) {
        // On the main thread the block runs inline, which also prevents the latch wait below from
        // blocking the main thread on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            val latch = CountDownLatch(1)
            var throwable: Throwable? = null
            mainHandler.post {
                try {
                    block()
                } catch (t: Throwable) {
                    throwable = t
                } finally {
                    latch.countDown()
                }
            }
            // Waits with no timeout until the posted block has run.
            latch.await()
            // Rethrow on the calling thread whatever the main-thread block threw
            throwable?.let { throw it }
        }
    }

    suspend fun <T> runSuspending(block: () -> T): T {
        return suspendCoroutine { continuation ->
            executor.execute {
                // runCatching turns an exception into a failed Result, so the coroutine resumes
                // with that exception instead of losing it on the pool thread.
                continuation.resumeWith(runCatching(block))
            }
        }
    }

    fun submitTask(block: () -> Unit): TaskHandle {
        // An exception from block is held in the Future and only seen by calling get on the
        // handle's future.
        return TaskHandle(executor.submit { block() })
    }

    fun shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones, and the handler then
        // discards every pending main-thread post.
        executor.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
    }
}
