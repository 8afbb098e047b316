/*
 * Builds ObservableThreadPoolExecutor instances sized from the CPU count, and exposes one shared
 * pool that is created lazily through a memoizing supplier. Each pool uses an unbounded
 * LinkedBlockingQueue and a 30-minute keep-alive.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.quavatro.ingkee.base.utils.guava.Suppliers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * For example, 4 processors give 2 * 4 + 1 = 9.
     */
    public static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;

    /**
     * The shared pool, built by newPool on first use.
     */
    public static final Supplier<ObservableThreadPoolExecutor> executorSupplier =
            Suppliers.memoize(new Supplier<ObservableThreadPoolExecutor>() {
                @Override
                public ObservableThreadPoolExecutor get() {
                    // The counter is local to this get(), and the memoizing supplier runs get()
                    // once, so thread names go ik-pool-1, ik-pool-2 and so on within the shared
                    // pool.
                    final AtomicInteger count = new AtomicInteger();
                    return newPool(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r, "ik-pool-" + count.incrementAndGet());
                        }
                    });
                }
            });

    public static ObservableThreadPoolExecutor newFixedPool(int nThreads, ThreadFactory factory) {
        // Core and maximum sizes are equal, so the pool keeps exactly nThreads workers once they
        // are started.
        return new ObservableThreadPoolExecutor(nThreads, nThreads, 30,
                TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), factory);
    }

    public static ObservableThreadPoolExecutor newPool(ThreadFactory factory) {
        // With an unbounded queue, ThreadPoolExecutor adds threads above the core size only when a
        // queue offer fails, and that does not happen here, so at most CPU_COUNT threads run. The
        // 30-minute keep-alive applies only to threads above the core size.
        return new ObservableThreadPoolExecutor(CPU_COUNT, MAX_POOL_SIZE, 30,
                TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), factory);
    }

}
