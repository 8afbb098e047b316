package com.quavatro.ingkee.autotrack.monitor.model;

/**
 * One page visit; times are epoch milliseconds, stayTime is endTime - startTime.
 */
public class PageModel {
    /**
     * The resumed activity's fully qualified class name; endTime and stayTime stay 0 until the
     * page is paused.
     */
    public String pageName;
    public long startTime;
    public long endTime;
    public long stayTime;
}
