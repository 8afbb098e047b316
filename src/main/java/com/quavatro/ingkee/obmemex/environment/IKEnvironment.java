/*
 * Lists the supported backend environments, each with a lowercase name that serves as the key in
 * resources, meta-data and preferences. get maps a name back to its constant and throws Error when
 * nothing matches. getSupportedEnv collects all names and rejects duplicates.
 */
package com.quavatro.ingkee.obmemex.environment;

import java.util.HashSet;
import java.util.Set;

/**
 * 得到的目标环境配置列表.
 */
public enum IKEnvironment {
    /**
     * 线上环境
     */
    Production("production"),

    /**
     * QA环境
     */
    QA("qa"),

    /**
     * Beta环境
     */
    Beta("beta"),

    ;

    private final String mName;

    IKEnvironment(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * A null name matches no constant, because equals(null) is false, so it also ends in the
     * Error.
     */
    public static IKEnvironment get(String name) {
        for (IKEnvironment item : IKEnvironment.values()) {
            if (item.mName.equals(name)) {
                return item;
            }
        }

        throw new Error("暂未支持该类型的环境: " + name);
    }

    public static Set<String> getSupportedEnv() {
        Set<String> envSet = new HashSet<>();
        IKEnvironment[] values = IKEnvironment.values();
        for (IKEnvironment value : values) {
            String name = value.getName();
            // Throws RuntimeException if two constants share a name, which would otherwise make
            // get ambiguous.
            if (envSet.contains(name)) {
                throw new RuntimeException("发现重复的环境名称: " + name);
            }

            envSet.add(name);
        }

        return envSet;
    }

    @Override
    public String toString() {
        // Returns the lowercase name, so formatted log messages show "qa" rather than "QA".
        return getName();
    }
}
