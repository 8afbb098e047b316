/*
 * Batch payload: epoch-millisecond start and end times and the batch's records as a JSON list.
 */
package com.quavatro.ingkee.network.quality.track;

import java.io.Serializable;

public class TrackMoniNetwork implements Serializable {
    public String end_time = "";
    public String net_infos = "";
    public String start_time = "";
}
