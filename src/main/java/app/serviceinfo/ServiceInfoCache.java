/*
 * Keeps the key-to-URL map for one config URL, backed by a storage object and a network fetcher,
 * both built from that URL. create loads the stored model into the map before returning, so
 * lookups work before any network fetch. fetch sends the stored model's md5 to the fetcher. When
 * new data arrives, the map is rebuilt, the model is written to disk and reread for comparison,
 * and the poll control is paused. Lookups resolve relative URLs against the config URL, and the
 * map is swapped as a whole rather than edited in place.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import app.serviceinfo.poll.Pollable;

import java.util.HashMap;
import java.util.List;

/**
 * ServiceInfo cache<br>
 *
 */
class ServiceInfoCache {

    private final ServiceInfoStorage storage;
    private final ServiceInfoFetcher fetcher;
    /**
     * The config URL itself, used as the base for relative server URLs in formatUrl.
     */
    private final String baseUrl;

    // key-url key value cache.
    private volatile HashMap<String, String> urlMap = new HashMap<>();

    private ServiceInfoCache(ServiceInfoStorage storage, ServiceInfoFetcher fetcher, String baseUrl) {
        this.storage = storage;
        this.fetcher = fetcher;
        this.baseUrl = baseUrl;
    }

    /**
     * Loading runs synchronously on the caller's thread; with no stored model the map stays empty
     * and only a post-condition check reports it.
     */
    static ServiceInfoCache create(String configUrl) {
        ServiceInfoStorage storage = ServiceInfoStorage.create(configUrl);
        ServiceInfoFetcher fetcher = ServiceInfoFetcher.create(configUrl);
        ServiceInfoCache cache = new ServiceInfoCache(storage, fetcher, configUrl);
        cache.loadFromStorage();
        return cache;
    }

    private void updateUrlMap(ServiceInfoModel model) {
        if (model == null) {
            return;
        }
        urlMap = buildUrlMap(model);
    }

    /**
     * Both slash flags are taken before any change, so exactly one join applies and there is one
     * slash between base and path. Base "B/" with "x", "B" with "/x", "B" with "x" and "B/" with
     * "/x" all give "B/x". Values starting with "http" are returned unchanged, and null or empty
     * input gives an empty string.
     */
    private String formatUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                return url;
            }
            if (!TextUtils.isEmpty(this.baseUrl)) {
                boolean endsWithSlash = this.baseUrl.endsWith("/");
                boolean startsWithSlash = url.startsWith("/");
                if (endsWithSlash && !startsWithSlash || !endsWithSlash && startsWithSlash) {
                    url = this.baseUrl + url;
                }
                if (!endsWithSlash && !startsWithSlash) {
                    url = this.baseUrl + "/" + url;
                }
                if (endsWithSlash && startsWithSlash) {
                    url = this.baseUrl.substring(0, this.baseUrl.length() - 1) + url;
                }
            }
        }
        return url == null ? "" : url;
    }

    void fetch(final Pollable.Control control) {
        Preconditions.checkPreconditionValue(fetcher != null, "Can't get service info fetcher !");

        if (fetcher == null) {
            return;
        }

        String md5 = currentMd5();
        // The fetcher runs this callback on its pool thread; the volatile map reference lets
        // getUrl on other threads see the new map once it is assigned.
        fetcher.fetch(md5, new ServiceInfoFetcher.Callback() {
            @Override
            public void onSuccess(final ServiceInfoModel model, boolean hasNew) {
                // No change: polling is paused, and both the map and the disk copy stay as they
                // are.
                if (!hasNew) {
                    if (control != null) {
                        IKLog.i("ServiceInfo", "Service info update successfully, no new data.");
                        control.pause();
                    }
                    return;
                }

                Preconditions.checkPrecondition(() -> !TextUtils.isEmpty(model.toJson()),
                        "Empty service info data from server");

                // The map is replaced before the disk write, so if saving fails the process still
                // serves the new URLs while the disk keeps the old model.
                updateUrlMap(model);
                Preconditions.checkPostconditionValue(urlMap != null, "mKVCache can't be null");
                flushToDisk(model);
                Preconditions.checkPostcondition(() -> {
                    if (storage == null) {
                        return false;
                    }

                    ServiceInfoModel diskModel = storage.load();
                    if (model.toJson().equals(
                            diskModel == null ? "" : diskModel.toJson())) {
                        return true;
                    }
                    return false;
                }, "Empty service info data from server");

                if (control != null) {
                    control.pause();
                }
                IKLog.i("ServiceInfo", "Service info update successfully! current k-v size is " +
                        (urlMap == null ? 0 : urlMap.size()));
            }

            @Override
            public void onFailure(String reason) {
                if (control != null) {
                    control.update(reason);
                }
                IKLog.w("ServiceInfo", "Service info update failed.");
            }
        });
    }

    private void flushToDisk(ServiceInfoModel model) {
        Preconditions.checkPreconditionValue(model != null, "model can't be null");
        Preconditions.checkPreconditionValue(storage != null, "model can't be null");
        // The save result and a reload-and-compare of the JSON are both checked; in non-debug mode
        // a mismatch is only logged.
        Preconditions.checkPostconditionValue(storage.save(model), "flush to disk failed!");
        Preconditions.checkPostcondition(() -> {
            ServiceInfoModel storageModel = storage.load();
            if (storageModel == null) {
                return false;
            }
            return model.toJson().equals(storageModel.toJson());
        }, "data inconsistence.");
    }

    /**
     * 通过接口名称获取服务的当前地址
     */
    String getUrl(String key) {
        // A key absent from the map yields null, which formatUrl turns into an empty string.
        Preconditions.checkPreconditionValue(urlMap != null, "Can't get key-url cache.");

        String url = urlMap != null ? urlMap.get(key) : "";
        Preconditions
                .checkPostconditionValue(!TextUtils.isEmpty(url), "Find a empty url. key: " + key);

        return formatUrl(url);
    }

    private void loadFromStorage() {
        ServiceInfoModel serviceInfoModel = storage.load();
        Preconditions
                .checkPostconditionValue(serviceInfoModel != null,
                        "Can't get service info model from storage.");
        updateUrlMap(serviceInfoModel);
        Preconditions.checkPostconditionValue(urlMap.size() != 0,
                "updateKVCache failed! no data exits!");
    }

    /**
     * Reloads the model from storage on every call. With no stored model or no md5 it returns an
     * empty string, and that is what fetch sends.
     */
    String currentMd5() {
        String md5 = null;
        if (storage != null) {
            md5 = ServiceInfoModel.getMd5(storage.load());
        }

        Preconditions
                .checkPostconditionValue(!TextUtils.isEmpty(md5), "Can't get md5 or got an empty md5!");
        return md5 == null ? "" : md5;
    }

    /**
     * Keys and URLs are trimmed, null entries are skipped, and entries with an empty key or URL
     * are reported and dropped. The trimmed URL is stored unformatted, so joining with the base
     * happens on every getUrl.
     */
    private HashMap<String, String> buildUrlMap(ServiceInfoModel model) {
        HashMap<String, String> uMap = new HashMap<>();

        List<ServerModel> servers;
        if (model == null || model.data == null || (servers =
                                                            model.data.servers) == null || servers.size() == 0) {
            return uMap;
        }

        for (ServerModel mServer : servers) {

            if (mServer == null) {
                continue;
            }

            String key = mServer.key == null ? "" : mServer.key.trim();
            String originValue = mServer.url == null ? "" : mServer.url.trim();
            final String value;
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(originValue)) {
                String formatUrl = "";
                try {
                    formatUrl = formatUrl(originValue);
                    // The formatted URL is parsed only to check that it has a host and a path; any
                    // parse error is caught and reported, and the entry is kept either way.
                    Uri uri = Uri.parse(formatUrl);
                    String host = uri.getHost();
                    String path = uri.getPath();

                    // log for url format is wrong
                    Preconditions.checkPostconditionValue(host != null && path != null, "");
                } catch (Throwable ignore) {
                    Preconditions.checkPostconditionValue(false, "find a invalid format url: " +
                            "originValue -> " + originValue + "  formatUrl -> " + formatUrl);
                }

                value = originValue;

                // make sure there is no k-v conflict.
                String finalKey = key;
                // The message lambda reads the earlier value only on a conflict. If the check only
                // logs, put overwrites, so the last server with a given key wins.
                Preconditions.checkInvariantLazy(() -> !uMap.containsKey(finalKey),
                        () -> "Find a repetitive key! "
                                + "\t last K-V: " + finalKey + "->" + uMap.get(finalKey)
                                + "\tconflict K-V: " + finalKey + "->" + value);
                uMap.put(key, value);
            } else {
                Preconditions.checkInvariantValue(false, "find a broken key-url: " + key
                        + " - " + originValue);
            }
        }
        return uMap;
    }
}
