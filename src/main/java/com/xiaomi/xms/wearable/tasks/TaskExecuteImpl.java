package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs task bodies off the caller's thread. One worker keeps calls in the order they were made,
 * so a listener registration reaches the service before a later send.
 */
class TaskExecuteImpl {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xms-wearable-task");
        thread.setDaemon(true);
        return thread;
    });

    static <TResult> void execute(TaskRunnable<TResult> runnable, TaskCompletionSource<TResult> source) {
        WORKER.execute(new ExceptionCatchingRunnable(runnable, source));
    }

    /**
     * Runs a TaskRunnable and fails its completion source if it throws.
     */
    private static final class ExceptionCatchingRunnable implements Runnable {
        public final TaskCompletionSource source;
        public final TaskRunnable runnable;

        public ExceptionCatchingRunnable(TaskRunnable runnable, TaskCompletionSource source) {
            this.runnable = runnable;
            this.source = source;
        }

        /**
         * A TaskRunnable's wrapped failure is caught here and stored as the task's exception, so
         * nothing escapes to the executor thread.
         */
        @Override
        public final void run() {
            try {
                this.runnable.run();
            } catch (Exception e) {
                this.source.setException(e);
            }
        }
    }
}
