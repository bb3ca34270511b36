package com.xiaomi.xms.wearable.tasks;

/**
 * Runs a TaskRunnable and fails its completion source if it throws.
 */
class TaskExecuteImpl$1 implements Runnable {
    public final TaskCompletionSource source;
    public final TaskRunnable runnable;

    public TaskExecuteImpl$1(TaskRunnable runnable, TaskCompletionSource source) {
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
