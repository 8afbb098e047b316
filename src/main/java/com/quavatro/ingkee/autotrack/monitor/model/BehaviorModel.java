package com.quavatro.ingkee.autotrack.monitor.model;

/**
 * The user's current state: the page shown.
 */
public class BehaviorModel {
    /**
     * Set from the resumed activity's page; it is the same object as the monitor's current page.
     */
    public PageModel pageModel;
}
