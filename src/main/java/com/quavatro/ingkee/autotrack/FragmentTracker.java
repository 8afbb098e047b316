/*
 * Static hooks that take the fragment as a plain Object, so any fragment class can be passed. The
 * three visibility hooks all forward to AutoTrackManager.sendFragmentTrackData; view creation and
 * pause record nothing.
 */
package com.quavatro.ingkee.autotrack;

import android.os.Bundle;
import android.view.View;

/**
 * Fragment entry points: a fragment that resumes or becomes visible is sent as a page.
 */
public class FragmentTracker {

    public static void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
    }

    public static void trackFragmentPause(Object fragment) {
    }

    public static void trackFragmentResume(Object fragment) {
        AutoTrackManager.getInstance().sendFragmentTrackData(fragment);
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        // Only a fragment becoming shown is sent; hiding it sends nothing.
        if (!hidden) {
            AutoTrackManager.getInstance().sendFragmentTrackData(fragment);
        }
    }

    public static void trackSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        // As with hidden changes, only the switch to visible is sent.
        if (isVisibleToUser) {
            AutoTrackManager.getInstance().sendFragmentTrackData(fragment);
        }
    }
}
