package com.quavatro.ingkee.autotrack;

/**
 * Holds process-wide auto-track flags as plain static fields.
 */
public class AutoTrackConstants {

    /**
     * Set from AutoTrackConfig.debuggable; AutoTrackLogger prints only while it is true.
     */
    public static boolean isDebug = false;
}
