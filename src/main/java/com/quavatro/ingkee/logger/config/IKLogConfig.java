package com.quavatro.ingkee.logger.config;

/**
 * Settings handed to IKLog.init. Empty paths, bizName and namePreFix are filled with defaults by
 * IKLog; logLevel takes the mars levels (0 verbose to 6 none).
 */
public class IKLogConfig {
    public String logPath;
    public String cachePath;
    public String bizName;
    public String namePreFix;
    public String pubKey;
    /**
     * Total size in bytes of logPath above which IKLog.init removes the oldest files.
     */
    public long maxLogSize = 50L * 1024 * 1024;
    public boolean isTagWithClassName;
    public boolean showLog;
    /**
     * An unset int is 0, verbose, so every level is written unless a higher level is set.
     */
    public int logLevel;
}
