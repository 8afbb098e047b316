package com.quavatro.ingkee.autotrack.monitor.api;

import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;

/**
 * Watches the app's pages, clicks and foreground state and reports them to the listeners given to
 * startMonitor.
 */
public interface BehaviorMonitor {

    /**
     * The implementation calls every listener except the click one without a null check, so those
     * must be non-null.
     */
    void startMonitor(BehaviorListener behaviorListener, PageOpenListener pageOpenListener,
                      PageCloseListener pageCloseListener, ClickEventListener clickEventListener,
                      AppBackgroundListener appBackgroundListener);

    /**
     * The page shown last, or null before any page.
     */
    PageModel getPageInfo();

    /**
     * Called on every page open, before the page-open listener.
     */
    interface BehaviorListener {
        void onBehaviorChange(BehaviorModel model);
    }

    interface PageOpenListener {
        /**
         * @param lastModel the page shown before, or null for the first page
         */
        void onPageOpenEvent(PageModel model, PageModel lastModel);
    }

    interface PageCloseListener {
        void onPageCloseEvent(PageModel model);
    }

    interface ClickEventListener {
        /**
         * @param clickCount clicks reported since the monitor started, this one included
         */
        void onClickEvent(ClickModel model, int clickCount);
    }

    /**
     * true when the last started activity stops, false when the first one starts.
     */
    interface AppBackgroundListener {
        void onAppBackground(boolean background);
    }
}
