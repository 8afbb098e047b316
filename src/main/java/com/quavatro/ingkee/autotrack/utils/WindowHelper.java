/*
 * Both lookups search only the decor view of the top activity's window, and return null when
 * nothing matches.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.blankj.utilcode.util.ActivityUtils;

/**
 * Finds the view behind a click that reports no view, in the top activity's window.
 */
public class WindowHelper {

    /**
     * Tab views are matched by tag, so a tab's view must carry its name as its tag.
     */
    public static View getClickView(String tabName) {
        View decorView = getDecorView();
        return decorView == null ? null : decorView.findViewWithTag(tabName);
    }

    public static View getClickView(MenuItem menuItem) {
        View decorView = getDecorView();
        // The menu item's id is looked up as a view id; the first matching view in the hierarchy
        // is returned.
        return decorView == null ? null : decorView.findViewById(menuItem.getItemId());
    }

    private static View getDecorView() {
        Activity activity = ActivityUtils.getTopActivity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }
}
