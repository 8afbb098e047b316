/*
 * Small helpers that build Android Pairs and read-only, insertion-ordered maps from them. Null
 * keys are rejected through Preconditions.checkNotNull; null values are allowed.
 */
package com.wellara.luban.comm.push.utils;

import android.util.Pair;

import com.quavatro.ingkee.base.utils.guava.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapUtils {

    /**
     * 将键值对序列按顺序转换成不可修改的Map，尝试修改内容将会抛异常。
     * 重复的key以后出现的值为准。
     */
    @SafeVarargs
    public static <K, V> Map<K, V> toMap(Pair<K, V>... pairs) {
        LinkedHashMap<K, V> lMap = new LinkedHashMap<>();
        for (Pair<K, V> pair : pairs) {
            K key = pair.first;
            Preconditions.checkNotNull(key);
            lMap.put(key, pair.second);
        }
        return Collections.unmodifiableMap(lMap);
    }

    /**
     * Only the key is checked; v may be null.
     */
    public static <K, V> Pair<K, V> newPair(K k, V v) {
        Preconditions.checkNotNull(k);
        return Pair.create(k, v);
    }

}
