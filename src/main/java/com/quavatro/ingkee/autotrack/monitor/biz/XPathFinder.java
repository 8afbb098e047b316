package com.quavatro.ingkee.autotrack.monitor.biz;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Path of a view in its window: SimpleName[index in parent] from the root down, joined by "/",
 * then "#" and the id's entry name when the view has an id, e.g.
 * "DecorView[0]/LinearLayout[0]/Button[1]#btn_ok".
 */
public class XPathFinder {

    public static String getXpath(View view) {
        if (view == null) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            // A root whose parent is not a ViewGroup, such as the window root, gets index 0.
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0;
            // Built leaf-first by prepending, so each segment's "/" goes before the text already
            // built.
            path.insert(0, current.getClass().getSimpleName() + "[" + index + "]" + (path.length() > 0 ? "/" : ""));
            current = parent instanceof View ? (View) parent : null;
        }
        // Only the clicked view's own id is appended, never an ancestor's.
        if (view.getId() != View.NO_ID) {
            try {
                path.append('#').append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // a generated id has no entry name
            }
        }
        return path.toString();
    }
}
