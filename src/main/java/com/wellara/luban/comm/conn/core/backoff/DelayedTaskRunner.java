/*
 * Debounces work on a shared scheduler: each schedule call cancels the previous task if it has not
 * finished and starts the fixed delay again. Only the last task of a quick burst runs.
 */
package com.wellara.luban.comm.conn.core.backoff;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 延迟任务调度器
 */
public class DelayedTaskRunner {
    private final ScheduledExecutorService executor;
    private final TimeUnit unit;
    private final int delay;
    private ScheduledFuture pending;

    public DelayedTaskRunner(ScheduledExecutorService executor, int delay, TimeUnit unit) {
        this.executor = executor;
        this.delay = delay;
        this.unit = unit;
    }

    /**
     * Synchronized so that cancelling and replacing pending happen as one step.
     */
    public synchronized void schedule(Runnable task) {
        if (pending != null) if (!pending.isDone())
            // 取消上一次的执行
            ConnUtils.cancelFuture(pending);
        pending = executor.schedule(task, delay, unit);
    }

    public long getDelayMillis() {
        // For example, delay 3 with SECONDS gives 3000.
        return unit.toMillis(delay);
    }

    public synchronized void cancel() {
        ConnUtils.cancelFuture(pending);
    }
}
