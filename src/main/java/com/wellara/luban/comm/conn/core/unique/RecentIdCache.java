/*
 * Bounded, synchronized set of message ids kept in descending order. checkAndAdd reports an id it
 * already holds and inserts an id it does not, evicting the smallest when over capacity. getLatest
 * returns the largest id held.
 */
package com.wellara.luban.comm.conn.core.unique;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import com.annimon.stream.Optional;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 按降序保存最近收到的消息id，超出容量时淘汰最小的id
 */
public class RecentIdCache {

    /**
     * Reverse order makes first() the largest id and last() the smallest.
     */
    final SortedSet<Long> ids = new TreeSet<>(Collections.reverseOrder());

    private final int capacity;

    public RecentIdCache(int capacity) {
        ConnUtils.checkState(capacity > 0);
        this.capacity = capacity;
    }

    /**
     * Example with capacity 2 holding {9, 5}: checkAndAdd(7) gives {9, 7, 5}, evicts 5 and returns
     * false. checkAndAdd(3) is inserted and then evicted at once as the smallest, returning false
     * each time it is seen.
     */
    public synchronized boolean checkAndAdd(long target) {
        // 已经存在，说明和之前到达的数据重复了
        // 相当于缓存中存在
        if (ids.contains(target)) {
            return true;
        }
        // 不存在
        ids.add(target);
        // 超过最大容量,删除最旧的一条数据
        // 相当于缓存中不存在
        if (ids.size() > capacity) {
            Long remove = ids.last();
            ids.remove(remove);
        }
        return false;
    }

    /**
     * Returns the largest id, which need not be the one received last.
     */
    public synchronized Optional<Long> getLatest() {
        if (ids.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ids.first());
    }

}
