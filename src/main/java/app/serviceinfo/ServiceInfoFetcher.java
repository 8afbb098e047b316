/*
 * Downloads the service info model over HTTP on a shared thread pool. It first asks the URL the
 * manager currently maps to SERVICE_INFO_V2, then falls back to the fixed endpoint built from the
 * config URL. Each request is a GET that carries device info plus md5 and use_type query
 * parameters and goes through one memoized client. A valid model reports new data, and a model
 * with data but no servers reports no change (from the first source only when its md5 matches the
 * one sent). Anything else reports failure, and every outcome except a missing executor reaches
 * the callback on the pool thread.
 */
package app.serviceinfo;

import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.base.utils.concurrent.ThreadPools;
import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.quavatro.ingkee.base.utils.guava.Suppliers;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import net.dravetec.SecureSignInterceptor;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 先从配置网址拉取服务信息，如果拉取失败从服务端拉取服务信息。
 *
 */
class ServiceInfoFetcher {

    private final String url;


    private ServiceInfoFetcher(String url) {
        this.url = url;
    }

    static ServiceInfoFetcher create(String configUrl) {
        // Appends the service info API path to the config URL, adding a slash when needed.
        String url = ServiceInfoUtils.buildServiceInfoUrl(configUrl);
        return new ServiceInfoFetcher(url);
    }

    void fetch(String md5, Callback callback) {
        ThreadPoolExecutor executor = ThreadPools.executorSupplier.get();

        // Without an executor, the failure is reported synchronously on the caller's thread.
        if (executor == null) {
            callback.onFailure("Can't get thread pool");
            return;
        }

        executor.submit(() -> {

            // Before any map is stored, the key resolves to an empty string and URL parsing fails
            // inside fetchFromConfigUrl. It then returns null, so the flow falls through to the
            // server endpoint.
            ServiceInfoModel configModel = fetchFromConfigUrl(md5);
            if (ServiceInfoModel.isValid(configModel)) {
                callback.onSuccess(configModel, true);
                return;
            }

            // For example, sending md5 "a" and getting back data with md5 "a" and an empty server
            // list means nothing changed.
            if (configModel != null && configModel.data != null && md5.equals(configModel.data.md5)
                    && (configModel.data.servers == null || configModel.data.servers.size() == 0)) {
                callback.onSuccess(configModel, false);
                return;
            }

            ServiceInfoModel model = fetchFromServer(md5);
            if (ServiceInfoModel.isValid(model)) {
                callback.onSuccess(model, true);
                return;
            }

            // Unlike the first source, no md5 comparison is made here: any data with no servers
            // counts as unchanged.
            if (model != null && model.data != null && (model.data.servers == null || model.data.servers.size() == 0)) {
                callback.onSuccess(model, false);
                return;
            }

            callback.onFailure("fetch failed, no valid data.");
        });
    }


    /**
     * 从服务端获取服务信息
     */
    private ServiceInfoModel fetchFromServer(String md5) {
        OkHttpClient client = clientSupplier.get();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.newCall(buildRequest(url, md5)).execute()) {
            if (!response.isSuccessful()) {
                Preconditions.warnIf(false,
                        "fetch service info from server failed:  " + "network request failed.");
                return null;
            }

            ResponseBody body = response.body();
            if (body == null) {
                Preconditions.warnIf(false,
                        "fetch service info from server failed:  " + "no response body.");
                return null;
            }
            // Any exception here or from building and executing the request is caught below and
            // yields null.
            return ServiceInfoModel.fromJson(body.string());
        } catch (Exception e) {
            Preconditions.warnIf(false,
                    "fetch service info from server failed:  " + e.getClass().getSimpleName() +
                            " -> " + e.getCause());
            e.printStackTrace();
        }
        return null;
    }

    private ServiceInfoModel fetchFromConfigUrl(String md5) {
        OkHttpClient client = clientSupplier.get();
        String configUrl = ServiceInfoManager.getInstance().getUrlByKey("SERVICE_INFO_V2");
        try (Response response = client.newCall(buildRequest(configUrl, md5)).execute()) {
            if (!response.isSuccessful()) {
                Preconditions.warnIf(false,
                        "fetch service info from server failed:  " + "network request failed.");
                return null;
            }

            ResponseBody body = response.body();
            if (body == null) {
                Preconditions.warnIf(false,
                        "fetch service info from server failed:  " + "no response body.");
                return null;
            }
            return ServiceInfoModel.fromJson(body.string());
        } catch (Exception e) {
            Preconditions.warnIf(false,
                    "fetch service info from server failed:  " + e.getClass().getSimpleName() +
                            " -> " + e.getCause());
            e.printStackTrace();
        }
        return null;
    }

    private Request buildRequest(String url, String md5) throws Exception {
        Request.Builder builder = new Request.Builder();
        builder.get();
        builder.url(buildUrl(url, md5));
        return builder.build();
    }

    private HttpUrl buildUrl(String url, String md5) throws Exception {

        // md5 and use_type are put into the map returned by the device info provider, replacing
        // any entries with the same keys.
        Map<String, String> params = AtomManager.getInstance().getAtomModel().getWifiInfo();
        params.put("md5", md5);
        params.put("use_type", "3");

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new Exception("can't parse url: " + url);
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        Iterator<String> keysIter = params.keySet().iterator();
        while (keysIter.hasNext()) {
            String key = keysIter.next();
            // Empty keys and null values are left out of the query.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            // Values are form-encoded as UTF-8 (a space becomes '+') and added as already encoded;
            // keys are added without encoding.
            builder.addEncodedQueryParameter(key, URLEncoder.encode(value, "UTF-8"));
        }
        return builder.build();
    }

    /**
     * memoize builds the client on the first get and reuses it, and the synchronized wrapper makes
     * concurrent first calls share one build. The build reads the manager's context, so init must
     * have stored it before the first fetch. The connect timeout is 15 seconds; read and write are
     * 20.
     */
    static Supplier<OkHttpClient> clientSupplier =
            Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<OkHttpClient>() {
                @Override
                public OkHttpClient get() {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.addInterceptor(new SecureSignInterceptor(
                            ServiceInfoManager.getInstance().getContext()));
                    builder.connectTimeout(15L, TimeUnit.SECONDS);
                    builder.writeTimeout(20L, TimeUnit.SECONDS);
                    builder.readTimeout(20L, TimeUnit.SECONDS);

                    return builder.build();
                }
            }));

    /**
     * 回调
     */
    interface Callback {

        /**
         * 拉取成功
         * @param model 数据模型
         * @param hasNew 是否有更新
         */
        void onSuccess(ServiceInfoModel model, boolean hasNew);

        /**
         * 拉取失败
         * @param reason 失败原因
         */
        void onFailure(String reason);
    }
}
