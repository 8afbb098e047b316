package com.quavatro.ingkee.tracker;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.wellara.core.network.IKNetworkManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Process-wide event queue. Events are kept in memory and sent in one POST to the config's upload
 * URL, with the atom map as query: {"logs":[{biz, event_id, log_type, ts, data}]}. A failed upload
 * puts its events back for the next try, every getRetryInterval() seconds.
 */
public class Trackers {

    private static final Trackers sInstance = new Trackers();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();

    private volatile TrackerConfig mTrackerConfig;
    /**
     * On by default; it gates only sending, not queueing.
     */
    private volatile boolean mEnable = true;
    /**
     * Guarded by its own monitor, not the Trackers lock, so queueing an event never waits on init
     * or flushNow.
     */
    private final LinkedList<JsonObject> mQueue = new LinkedList<>();
    /**
     * Single thread, so flushes never overlap; created once by init and never shut down.
     */
    private ScheduledExecutorService mWorker;
    /**
     * Made lazily on the worker thread only, so it needs no lock.
     */
    private OkHttpClient mOwnClient;

    private Trackers() {
    }

    public static Trackers getInstance() {
        return sInstance;
    }

    /**
     * The config is set first, since TrackerAtomManager.init reads it back. The flush worker
     * starts only once.
     */
    public synchronized void init(Context context, TrackerConfig config) {
        // A null argument leaves any earlier config in place.
        if (context == null || config == null) {
            return;
        }
        mTrackerConfig = config;
        // Passes the application context, so the atom manager holds no activity.
        TrackerAtomManager.getInstance().init(context.getApplicationContext());
        // A later init swaps the config but keeps the first worker and its interval.
        if (mWorker == null) {
            // At least 1 s, because scheduleWithFixedDelay throws for a delay of 0 or less.
            long interval = Math.max(1, config.getRetryInterval());
            mWorker = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay, the next flush waits one interval after the previous one ends,
            // however long the upload took.
            mWorker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, interval, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * While disabled, events are still queued but not sent; enabling sends what is queued.
     */
    public void setEnable(boolean enable) {
        // Setting false does not stop a flush that has already passed its check.
        mEnable = enable;
        if (enable) {
            flushNow();
        }
    }

    public TrackerConfig getTrackerConfig() {
        return mTrackerConfig;
    }

    /**
     * Adds each param as a query parameter (a null value as ""); a url that does not parse is
     * returned unchanged.
     */
    public String makeUrl(String url, Map<String, String> params) {
        // HttpUrl.parse gives null for text it cannot read, such as a url without a scheme.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return url;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter percent-encodes both the key and the value.
                builder.addQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Batched: sent with the next flush.
     */
    public void sendTrackData(Object data, String eventId, String logType) {
        sendTrackData(data, eventId, logType, true);
    }

    public void sendTrackData(Object data, String eventId, String logType, boolean isBatch) {
        TrackerConfig config = mTrackerConfig;
        // Without a config the biz is "", and the next overload drops the event unless a config
        // was set meanwhile.
        sendTrackData(data, config != null ? config.getBiz() : "", eventId, logType, isBatch);
    }

    /**
     * Dropped without a config. A non-batch event triggers a flush right away, on the worker.
     */
    public void sendTrackData(Object data, String biz, String eventId, String logType, boolean isBatch) {
        if (mTrackerConfig == null) {
            TrackerLogger.e("Trackers not inited, drop " + eventId);
            return;
        }
        JsonObject log = new JsonObject();
        log.addProperty("biz", biz);
        log.addProperty("event_id", eventId);
        log.addProperty("log_type", logType);
        // The timestamp is taken when the event is queued, not when it is uploaded.
        log.addProperty("ts", System.currentTimeMillis());
        // Converted to a tree now, so later changes to data do not reach the log.
        log.add("data", GSON.toJsonTree(data));
        synchronized (mQueue) {
            mQueue.add(log);
        }
        if (!isBatch) {
            flushNow();
        }
    }

    /**
     * Synchronized with init, so a worker created there is seen here; before init nothing is
     * flushed.
     */
    private synchronized void flushNow() {
        if (mWorker != null) {
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        }
    }

    /**
     * Runs on the worker only. Takes the whole queue; on any failure it goes back in front of what
     * was queued meanwhile.
     */
    private void flush() {
        TrackerConfig config = mTrackerConfig;
        // The queue is left untouched while sending is disabled, there is no config, or there is
        // no upload URL.
        if (!mEnable || config == null || TextUtils.isEmpty(config.getUploadUrl())) {
            return;
        }
        List<JsonObject> batch;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return;
            }
            // Copy and clear under one lock, so events added during the upload wait for the next
            // flush.
            batch = new ArrayList<>(mQueue);
            mQueue.clear();
        }
        JsonArray logs = new JsonArray();
        for (JsonObject log : batch) {
            logs.add(log);
        }
        JsonObject body = new JsonObject();
        body.add("logs", logs);
        boolean sent = false;
        try {
            Request request = new Request.Builder()
                    .url(makeUrl(config.getUploadUrl(), TrackerAtomManager.getInstance().getAtomMap()))
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            Response response = client(config).newCall(request).execute();
            // Any status outside 200–299 counts as a failure and requeues the batch.
            sent = response.isSuccessful();
            response.close();
            TrackerLogger.i("upload " + batch.size() + " logs, code " + response.code());
        } catch (Exception e) {
            TrackerLogger.e("upload failed: " + e);
        }
        if (!sent) {
            synchronized (mQueue) {
                // Index 0 keeps the order: a failed [a, b] with c queued meanwhile becomes [a, b,
                // c].
                mQueue.addAll(0, batch);
            }
        }
    }

    /**
     * The config's client, else the network module's, else one of its own.
     */
    private OkHttpClient client(TrackerConfig config) {
        // The client is resolved on every flush rather than cached.
        OkHttpClient client = config.getOkHttpClient();
        if (client == null) {
            client = IKNetworkManager.getInstance().getClient();
        }
        if (client == null) {
            // Created once and reused across flushes; only the worker thread reaches here.
            if (mOwnClient == null) {
                mOwnClient = new OkHttpClient();
            }
            client = mOwnClient;
        }
        return client;
    }
}
