/*
 * startMonitor stores the listeners, installs the click listener in TrackIntegrator and registers
 * for lifecycle callbacks on the Application taken from AutoTrackManager. Without an Application,
 * only clicks are reported. mStartedCount tracks activities that have started but not stopped,
 * which decides foreground and background. mCurPage is the page from the latest resume. On pause
 * it gets its end and stay times and becomes mLastPage, which is handed over with the next page
 * open.
 */
package com.quavatro.ingkee.autotrack.monitor.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.biz.BehaviorInfoManager;
import com.quavatro.ingkee.autotrack.monitor.biz.TrackIntegrator;
import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

/**
 * Follows the activity lifecycle on the Application: each resumed activity is a page opened, each
 * paused one a page closed; the first started activity brings the app to the foreground and the
 * last stopped one sends it to the background. Clicks come through TrackIntegrator.
 */
public class NewBehaviorMonitorImpl implements BehaviorMonitor, Application.ActivityLifecycleCallbacks {

    /**
     * Lifecycle callbacks call these listeners without null checks, so startMonitor needs non-null
     * listeners.
     */
    private BehaviorListener mBehaviorListener;
    private PageOpenListener mPageOpenListener;
    private PageCloseListener mPageCloseListener;
    private AppBackgroundListener mAppBackgroundListener;

    /**
     * Counts activities between onActivityStarted and onActivityStopped. A change from 0 to 1
     * means foreground, and from 1 to 0 means background.
     */
    private int mStartedCount;
    /**
     * Volatile, so getPageInfo called on another thread sees the newest page.
     */
    private volatile PageModel mCurPage;
    /**
     * Stays null until the first pause, so the first page open reports a null lastModel.
     */
    private PageModel mLastPage;

    @Override
    public void startMonitor(BehaviorListener behaviorListener, PageOpenListener pageOpenListener,
                             PageCloseListener pageCloseListener, ClickEventListener clickEventListener,
                             AppBackgroundListener appBackgroundListener) {
        mBehaviorListener = behaviorListener;
        mPageOpenListener = pageOpenListener;
        mPageCloseListener = pageCloseListener;
        mAppBackgroundListener = appBackgroundListener;
        TrackIntegrator.getInstance().getClickInterceptorManager().setClickEventListener(clickEventListener);

        Context context = AutoTrackManager.getInstance().getContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        } else {
            AutoTrackLogger.e("no Application, pages are not monitored");
        }
    }

    @Override
    public PageModel getPageInfo() {
        return mCurPage;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from 0 to 1 reports foreground. When switching from A to B, B starts
        // before A stops, so the count runs 1, 2, 1 and nothing is reported.
        if (++mStartedCount == 1) {
            mAppBackgroundListener.onAppBackground(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A new PageModel is made for each resume, so returning to the same activity counts as a
        // new page with a new start time.
        PageModel page = new PageModel();
        page.pageName = activity.getClass().getName();
        page.startTime = System.currentTimeMillis();
        mCurPage = page;
        BehaviorModel behaviorModel = new BehaviorModel();
        behaviorModel.pageModel = page;
        // The behavior model is published before the listeners run, so BehaviorInfoManager already
        // holds it when they are called.
        BehaviorInfoManager.getInstance().setCurBehaviorModel(behaviorModel);
        mBehaviorListener.onBehaviorChange(behaviorModel);
        // The old activity's pause runs before the new one's resume, so mLastPage here is the page
        // just closed.
        mPageOpenListener.onPageOpenEvent(page, mLastPage);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PageModel page = mCurPage;
        // A pause that arrives before any resume has no page to close.
        if (page == null) {
            return;
        }
        page.endTime = System.currentTimeMillis();
        // For example, a page resumed at 10000 and paused at 12500 gets a stayTime of 2500 ms.
        page.stayTime = page.endTime - page.startTime;
        mPageCloseListener.onPageCloseEvent(page);
        // mCurPage still points to this closed page until the next resume, so getPageInfo returns
        // it in between.
        mLastPage = page;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The > 0 guard keeps the count from going negative when a stop arrives for an activity
        // that started before registration.
        if (mStartedCount > 0 && --mStartedCount == 0) {
            mAppBackgroundListener.onAppBackground(true);
        }
    }

    /**
     * Creating, saving and destroying activities do not affect pages or foreground state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
