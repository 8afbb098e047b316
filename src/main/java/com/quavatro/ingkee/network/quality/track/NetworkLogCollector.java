/*
 * Buffers network request records in one process-wide instance and reports them in batches of 30
 * to the tracker under the moni_network event. addLog is synchronized, so among its callers the
 * size checks, the send and the clear run as one step. The same TrackMoniNetwork object is reused
 * and overwritten for every batch.
 */
package com.quavatro.ingkee.network.quality.track;

import android.util.Log;

import app.json.JsonUtils;

import com.quavatro.ingkee.tracker.Trackers;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkLogCollector {
    private static final NetworkLogCollector instance = new NetworkLogCollector();
    private CopyOnWriteArrayList<NetworkLogModel> logs = new CopyOnWriteArrayList<>();
    private TrackMoniNetwork trackData = new TrackMoniNetwork();

    private NetworkLogCollector() {
    }

    public static NetworkLogCollector getInstance() {
        return instance;
    }

    public CopyOnWriteArrayList<NetworkLogModel> getLogs() {
        return this.logs;
    }

    public synchronized void addLog(NetworkLogModel model) {
        this.logs.add(model);
        // A size of 1 means the first record of a batch, after construction or after the clear
        // below, so start_time marks when the batch began.
        if (this.logs.size() <= 1) {
            this.trackData.start_time = String.valueOf(System.currentTimeMillis());
        } else if (this.logs.size() >= 30) {
            // Send the collected batch and start a new one
            CopyOnWriteArrayList<NetworkLogModel> rec = getInstance().getLogs();
            if (rec != null) {
                this.trackData.net_infos = JsonUtils.toJson(rec);
                this.trackData.end_time = String.valueOf(System.currentTimeMillis());
                if (Trackers.getInstance().getTrackerConfig() == null) {
                    Log.e("NetworkQuality", "Please init Trackers first!!!");
                } else {
                    Trackers.getInstance().sendTrackData(this.trackData, "moni_network", "quality");
                }
            }
            // The list is cleared even when the tracker has no config, so that batch is dropped.
            this.logs.clear();
        }
    }
}
