/*
 * A ThreadPoolExecutor that passes its per-task hooks on to every registered TaskListener. Hooks
 * run on the worker thread that executes the task, with beforeExecute just before the task and
 * afterExecute right after it, whether it finished or threw. Listeners are called in list order.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ObservableThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * A copy-on-write list, so iterating inside a hook never fails if listeners are added or
     * removed on another thread at the same time.
     */
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

    public ObservableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        for (TaskListener listener : listeners) {
            // t is the exception that ended the task, or null if it completed normally; tasks
            // wrapped by submit() keep their exception inside the Future, so t is null for them.
            listener.onAfterExecute(r, t);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        for (TaskListener listener : listeners) {
            listener.onBeforeExecute(t, r);
        }
    }

    public interface TaskListener {

        void onAfterExecute(Runnable r, Throwable t);

        void onBeforeExecute(Thread t, Runnable r);

    }

}
