package com.fensatia.wifiaid;

/**
 * The attribute arrays of the app's declare-styleables (res/values/attrs.xml), as aapt writes them.
 */
public final class StyleableIds {
    /**
     * Index order: 0 back icon, 1 background colour, 2 show divider, 3 title, 4 title colour.
     */
    public static final int[] CustomTitleBar = R.styleable.CustomTitleBar;
}
