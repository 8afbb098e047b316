/*
 * Static hooks receive UI callbacks for clicks, list and tab selections, radio changes, menu
 * items, dialogs and fragments. Fragment and dialog calls are forwarded unchanged to
 * FragmentTracker and DialogTracker. Each view-like event goes through the same chain of early
 * returns: null input, views that AopUtil reports as ignored, and repeats that InkeAutoTrackUtils
 * flags as a double click or debounce. Events that pass the chain reach the single sink `track`,
 * which hands the view to TrackIntegrator's click interceptor manager.
 */
package com.quavatro.ingkee.autotrack;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.quavatro.ingkee.autotrack.monitor.biz.TrackIntegrator;
import com.quavatro.ingkee.autotrack.utils.AopUtil;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.autotrack.utils.ViewUtil;
import com.quavatro.ingkee.autotrack.utils.WindowHelper;

public class ASMTracker {

    private static final String TAG = "ASMTracker";

    public static void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        FragmentTracker.onFragmentViewCreated(fragment, view, savedInstanceState);
    }

    /**
     * Every click-like hook in this class ends here once its filters pass, so any change to how a
     * view is reported belongs here. Logging here goes through android.util.Log, unlike the
     * AutoTrackLogger calls elsewhere.
     */
    private static void track(View view) {
        Log.i(TAG, "track:" + view);
        TrackIntegrator.getInstance().getClickInterceptorManager().handleOnClick(view);
    }

    public static void trackDialog(DialogInterface dialogInterface, int id) {
        AutoTrackLogger.i(TAG, "-------trackDialog dialogInterface 埋点------" + dialogInterface);
    }

    public static void trackDialogDismiss(Object dialogObj) {
        DialogTracker.trackDialogDismiss(dialogObj);
    }

    public static void trackDialogShow(Object dialogObj) {
        DialogTracker.trackDialogShow(dialogObj);
    }

    /**
     * The checks run from cheapest to most stateful: null arguments, a parent with no Context, an
     * ignored parent, and then the double-click test on the row view. The child view, not the
     * list, is what gets tracked.
     */
    public static void trackExpandableListViewOnChildClick(ExpandableListView parent, View v,
                                                           int groupPosition, int childPosition) {

        AutoTrackLogger.i(TAG, "-------itemClick埋点------");

        if (parent == null || v == null) {
            return;
        }

        if (parent.getContext() == null) {
            return;
        }

        if (AopUtil.isViewIgnored(parent)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(v)) {
            return;
        }
        track(v);
    }

    /**
     * This is the same chain as the child-click hook but without the Context check. The log line
     * is written only after every filter has passed.
     */
    public static void trackExpandableListViewOnGroupClick(ExpandableListView parent, View v,
                                                           int groupPosition) {

        if (parent == null || v == null) {
            return;
        }
        if (AopUtil.isViewIgnored(parent)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(v)) {
            return;
        }
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
        track(v);
    }

    public static void trackFragmentPause(Object object) {
        FragmentTracker.trackFragmentPause(object);
    }

    public static void trackFragmentResume(Object object) {
        FragmentTracker.trackFragmentResume(object);
    }

    /**
     * The ignore check uses the whole AdapterView, while the double-click check and tracking use
     * the clicked row view. The log line follows the hand-off to `track`.
     */
    public static void trackListView(AdapterView<?> parent, View view, int position) {
        if (AopUtil.isViewIgnored(parent)) {
            return;
        }
        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        track(view);

        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
    }

    /**
     * Delegates with a null owner object, so both overloads share one path.
     */
    public static void trackMenuItem(MenuItem menuItem) {
        trackMenuItem(null, menuItem);
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        FragmentTracker.trackOnHiddenChanged(fragment, hidden);
    }

    /**
     * Only the transition to checked is tracked. Switching a pair of radio buttons from A to B
     * fires both callbacks, but A's call has isChecked false and returns, so one event is
     * produced, for B.
     */
    public static void trackRadioButton(CompoundButton view, boolean isChecked) {
        AutoTrackLogger.i(TAG, "-------trackRadioButton onCheckedChange埋点------" + isChecked);
        if (view == null) {
            return;
        }

        if (isChecked) {
            if (AopUtil.isViewIgnored(view)) {
                return;
            }
            if (InkeAutoTrackUtils.isDoubleClick(view)) {
                return;
            }
            track(view);
        }
    }

    /**
     * The checked child is found by id. Proceeding only when that child is in the pressed state
     * skips check changes made while it is not pressed. The filters examine the button, but the
     * view passed to `track` is the group.
     */
    public static void trackRadioGroup(RadioGroup group, int checkId) {
        View button = group.findViewById(checkId);
        if (button == null || !button.isPressed()) {
            return;
        }
        if (AopUtil.isViewIgnored(button)) {
            return;
        }
        if (InkeAutoTrackUtils.isDoubleClick(button)) {
            return;
        }
        AutoTrackLogger.i(TAG, "-------trackRadioGroup onCheckedChange埋点------" + button.isPressed());
        track(group);
    }

    public static void trackSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        FragmentTracker.trackSetUserVisibleHint(fragment, isVisibleToUser);
    }

    /**
     * The tab name is resolved to a view through WindowHelper.getClickView. When no view matches,
     * nothing is tracked.
     */
    public static void trackTabHost(String tabName) {
        AutoTrackLogger.i(TAG, "-------trackTabHost tabName 埋点------" + tabName);
        View tabView = WindowHelper.getClickView(tabName);
        if (tabView == null) {
            return;
        }

        if (AopUtil.isViewIgnored(tabView)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(tabView)) {
            return;
        }

        track(tabView);
    }

    public static void trackTabLayoutSelected(Object fragment, Object tab) {

    }

    /**
     * v must be non-null, because isPressed is read before the overload's null check. The view's
     * current pressed state becomes the flag that ViewUtil.isTrackEvent receives.
     */
    public static void trackViewOnClick(View v) {
        trackViewOnClick(v, v.isPressed());
    }

    /**
     * This uses the click chain without the final ViewUtil.isTrackEvent gate, so a long click only
     * needs to pass the ignore and double-click checks.
     */
    public static void trackViewOnLongClick(View view) {
        if (view == null) {
            return;
        }
        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        track(view);
    }

    /**
     * Repeats are filtered with isDeBounceTrack on the MenuItem itself rather than on a view. Any
     * exception from the lookup or from tracking is caught and logged, so the hooked menu callback
     * continues normally.
     */
    public static void trackMenuItem(Object object, MenuItem menuItem) {
        AutoTrackLogger.i(TAG, "-------trackMenuItem menuItem 埋点------" + menuItem);
        if (menuItem == null) {
            return;
        }

        try {
            if (InkeAutoTrackUtils.isDeBounceTrack(menuItem)) {
                return;
            }
            View view = WindowHelper.getClickView(menuItem);
            if (view != null) {
                track(view);
            }
        } catch (Exception e) {
            AutoTrackLogger.printStackTrace(e);
        }
    }

    /**
     * The order matters: the ignore and double-click checks run before ViewUtil.isTrackEvent(view,
     * pressed), which is the last gate and decides from the pressed flag whether the click counts.
     */
    public static void trackViewOnClick(View view, boolean pressed) {
        if (view == null) {
            return;
        }
        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }

        if (!ViewUtil.isTrackEvent(view, pressed)) {
            return;
        }
        track(view);
    }

}
