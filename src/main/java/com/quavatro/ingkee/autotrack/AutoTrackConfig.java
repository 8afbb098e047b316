package com.quavatro.ingkee.autotrack;

/**
 * Settings handed to AutoTrackManager.initAutoTrack. An empty configUrl skips the upload-filter
 * fetch.
 */
public class AutoTrackConfig {
    public String biz = "";
    public String configUrl = "";
    public String appid = "";
    /**
     * Copied into AutoTrackConstants.isDebug, which gates AutoTrackLogger output.
     */
    public boolean debuggable;
}
