package com.quavatro.ingkee.autotrack.monitor.model;

/**
 * One click; simplePath is the view's xpath from XPathFinder.
 */
public class ClickModel {
    /**
     * Epoch ms from System.currentTimeMillis at the time the click is handled.
     */
    public long clickTime;
    public String simplePath;
}
