package com.quavatro.ingkee.autotrack.monitor.biz;

import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;

/**
 * Holds the current behavior, set by the monitor on each page open.
 */
public class BehaviorInfoManager {

    private static final BehaviorInfoManager sInstance = new BehaviorInfoManager();

    /**
     * volatile, so a reader on any thread sees the latest model set, or null before the first
     * page.
     */
    private volatile BehaviorModel mCurBehaviorModel;

    public static BehaviorInfoManager getInstance() {
        return sInstance;
    }

    public BehaviorModel getCurBehaviorModel() {
        return mCurBehaviorModel;
    }

    public void setCurBehaviorModel(BehaviorModel model) {
        mCurBehaviorModel = model;
    }
}
