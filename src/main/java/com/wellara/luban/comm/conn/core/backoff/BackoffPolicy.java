/*
 * Spaces out runs of a task so that each run starts at least the current delay after the last,
 * with the delay growing after every run up to a cap. throttle either runs the task at once and
 * calls increase, or schedules one later re-check on the given executor. At most one such re-check
 * is pending at a time. reset returns pacing to the initial delay and cancels that re-check.
 * currentDelay and scheduled are guarded by this object's monitor, while lastRunTime is volatile
 * and read outside it.
 */
package com.wellara.luban.comm.conn.core.backoff;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 退避策略
 */
public class BackoffPolicy {
    private ScheduledFuture scheduled;
    /**
     * Any value of zero or less means not started yet, and both increase and getDelay replace it
     * with initialDelay.
     */
    private int currentDelay = -1;
    private final int initialDelay;
    private final float multiplier;
    private final int maxDelay;
    private volatile long lastRunTime;

    public BackoffPolicy(int initialDelay, float multiplier, int maxDelay) {
        this.initialDelay = initialDelay;
        this.multiplier = multiplier;
        this.maxDelay = maxDelay;
    }

    public synchronized void increase() {
        if (currentDelay <= 0) {
            currentDelay = initialDelay;
        } else {
            // The float product is truncated and then capped. With initial 1000, multiplier 1.5
            // and max 5000, the delay goes 1000, 1500, 2250, 3375 and then 5000, since 5062 is
            // capped.
            currentDelay = Math.min((int) (currentDelay * multiplier), maxDelay);
        }
    }

    /**
     * Besides reading the delay, this seeds currentDelay when it is unset.
     */
    public synchronized int getDelay() {
        if (currentDelay <= 0) {
            currentDelay = initialDelay;
            return initialDelay;
        } else {
            return currentDelay;
        }
    }

    public synchronized void reset() {
        currentDelay = -1;
        cancel();
    }

    public synchronized void cancel() {
        ConnUtils.cancelFuture(scheduled);
    }

    public void throttle(ScheduledExecutorService executor, Runnable task) {
        // lastRunTime starts at 0, so the first call measures from the clock's origin.
        long sinceLastRun = ConnUtils.elapsedRealtime() - lastRunTime;
        if (sinceLastRun >= getDelay()) {
            lastRunTime = ConnUtils.elapsedRealtime();
            task.run();
            increase();
        } else {
            // This is the time left in the window, for example 1500 ms when the delay is 2000 and
            // 500 have passed.
            long nextRunDelay = getDelay() - sinceLastRun;
            synchronized (this) {
                if (scheduled != null && !scheduled.isDone()) {
                    // 已经被调度，不用继续执行
                } else {
                    // The deferred callback re-enters throttle instead of running the task
                    // directly, so the window is checked again and increase still follows the run.
                    scheduled = executor.schedule(() -> {
                        throttle(executor, task);
                    }, nextRunDelay, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
}
