/*
 * Keeps one shared OkHttpClient in a singleton and sends GET, POST and PUT-upload requests through
 * it asynchronously. init(Context) builds the client with a signing interceptor, fixed timeouts, a
 * disk cache and an SSL socket factory, and every request method first calls initIfNeed, which
 * reflectively finds the current Application and runs that init if no client exists. GET and POST
 * go through buildRequest, and their callbacks receive either the raw body text or an object
 * parsed from it. Uploads wrap a file in a ProgressRequestBody and report to a ProgressListenerV3,
 * to which the older listener types are adapted. Failures reach callbacks as the integer codes
 * declared at the top.
 */
package com.wellara.core.network;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.wellara.core.network.api.NetworkCallbackV2;
import com.wellara.core.network.api.ProgressListenerV3;
import com.wellara.core.network.http.ProgressListener;
import com.wellara.core.network.http.ProgressListenerV2;
import com.wellara.core.network.http.ProgressRequestBody;
import com.wellara.core.network.http.Progressive;
import com.wellara.core.network.http.RequestBodyConvert;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.core.network.utils.NetworkLogger;
import com.wellara.core.network.utils.ReflectUtils;
import com.wellara.core.network.utils.SSLFactory;

import net.dravetec.SecureSignInterceptor;
import app.json.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class IKNetworkManager {

    /**
     * Codes handed to callbacks: 1001 for a transport failure or unreadable body, 1002 for a
     * non-2xx upload response, 1003 for a parse failure, 1004 when no Request could be built, 1005
     * when no client exists.
     */
    private static final int HTTP_EXCEPTION = 1001;
    private static final int RESULT_EXCEPTION = 1002;
    private static final int PARSE_EXCEPTION = 1003;
    private static final int BUILD_REQUEST_EXCEPTION = 1004;
    private static final int INIT_STATE_EXCEPTION = 1005;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final IKNetworkManager sInstance = new IKNetworkManager();

    /**
     * Volatile so that request methods on any thread see a client assigned by either init
     * overload; null means not yet initialized.
     */
    private volatile OkHttpClient mOkHttpClient;

    private IKNetworkManager() {
        // 做成单例
    }

    /**
     * 自建基于自己SSLContext
     */
    public synchronized void init(Context context) {
        // A null context leaves the client null, so later requests fail with INIT_STATE_EXCEPTION
        // unless initIfNeed manages to initialize.
        if (context == null) {
            NetworkLogger.e("context is null.");
            return;
        }

        // Repeated calls are ignored; replacing an existing client is only possible through
        // init(OkHttpClient), which has no such guard.
        if (mOkHttpClient != null) {
            NetworkLogger.w("IKNetworkManager has already been initialized.");
            return;
        }

        NetworkLogger.i("IKNetworkManager init");

        File cacheDir;
        // 优先使用外部缓存
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        // getExternalCacheDir and getCacheDir can both return null, so the files directory is the
        // last resort and cacheDir is non-null below.
        if (cacheDir == null) {
            cacheDir = context.getFilesDir();
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Registered as an application interceptor, so it runs on every call made with this client
        // before the request reaches the network.
        builder.addInterceptor(new SecureSignInterceptor(context));
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        // Cache size is 10 * 1024 * 1024 = 10,485,760 bytes.
        builder.cache(new Cache(cacheDir.getAbsoluteFile(), 10 * 1024 * 1024));
        builder.sslSocketFactory(SSLFactory.sslContext.getSocketFactory(), SSLFactory.xtm);

        // Delegates the assignment and its log line to the other init overload.
        init(builder.build());
    }

    public static IKNetworkManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the whole body as text, or null when the response or its body is null or the body
     * cannot be read to its end. It decodes with the charset from Content-Type and defaults to
     * UTF-8. An unsupported charset is printed and UTF-8 is kept.
     */
    private String getResponseBody(Response response) {
        if (response == null) {
            return null;
        }
        Charset charset = Charset.forName("UTF-8");
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return null;
        }
        BufferedSource source = responseBody.source();
        try {
            // Long.MAX_VALUE asks the source to buffer the full body. If reading fails, the part
            // already buffered is not decoded.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The clone is decoded so the source's own buffer keeps the bytes unread.
        Buffer buffer = source.buffer();
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            try {
                charset = contentType.charset(charset);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        return buffer.clone().readString(charset);
    }

    /**
     * Missing header becomes an empty string, so callers can concatenate or pass it without null
     * checks.
     */
    private String getTraceId(Response response) {
        String traceId = response.header("X-Trace-Id");
        if (traceId == null) {
            traceId = "";
        }
        return traceId;
    }

    private void initIfNeed() {
        // 初始化失败的情况下, 自动去初始化一次, 防止没有init的情况
        if (mOkHttpClient == null) {
            try {
                // ActivityThread.currentApplication is a static hidden method, hence the lookup by
                // name and the null receiver in invoke.
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method method = activityThread.getMethod("currentApplication");
                Application application = (Application) method.invoke(null, (Object[]) null);

                // It returns null when no Application exists yet; the client then stays null and
                // the caller reports the init failure.
                if (application != null) {
                    // init(Context) is synchronized, so concurrent first requests build only one
                    // client; later ones hit its already-initialized guard.
                    init(application);
                }
            } catch (Exception e) {
                // Any reflection failure is only printed; callers still check mOkHttpClient
                // afterwards.
                e.printStackTrace();
            }
        }
    }

    /**
     * all the caller should set/init itself, if want change default settings
     *
     * @param okHttpClient okHttpClient
     */
    public void init(OkHttpClient okHttpClient) {
        // A null client is ignored; a non-null one replaces the current client, while calls
        // already created keep the client they were made on.
        if (okHttpClient != null) {
            NetworkLogger.i("IKNetworkManager just changed its okhttp client.");
            mOkHttpClient = okHttpClient;
        }
    }

    public OkHttpClient getClient() {
        return mOkHttpClient;
    }

    /**
     * Flow: ensure a client, build the Request, enqueue it, then hand the body text to the
     * callback either raw or through baseResponse. With a null callback, failures are only logged
     * or dropped.
     */
    public <T extends BaseResponse> void getAsyncHttp(final BaseRequest req, final T baseResponse, final NetworkCallback callback) {
        initIfNeed();

        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION);
                return;
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
                return;
            }
        }

        Request request = null;
        try {
            // Fills the default into the caller's object, so a reused request keeps GET. A null
            // req throws here, is caught below and ends as BUILD_REQUEST_EXCEPTION.
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.GET;
            }
            request = buildRequest(req);
        } catch (Throwable e) {
            // 万能捕捉,防止因为接口层中的network问题导致crash
            e.printStackTrace();
        }
        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION);
                return;
            } else {
                NetworkLogger.e("request can not be null!");
                return;
            }
        }

        // OkHttp runs these callbacks on its dispatcher threads, not on the thread that called
        // this method.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    // Closing releases the connection when nobody will read the body.
                    response.close();
                    return;
                }

                // The status code is not checked, so a non-2xx body goes down the same parse path;
                // only an unreadable body counts as HTTP_EXCEPTION.
                String result = getResponseBody(response);
                if (result == null) {
                    callback.onFailure(HTTP_EXCEPTION);
                    return;
                }

                if (req.needParse) {
                    // parserBody decides success; a null baseResponse with needParse set always
                    // reports PARSE_EXCEPTION.
                    if (baseResponse != null && baseResponse.parserBody(result)) {
                        callback.onSuccess(baseResponse.getResultEntity());
                    } else {
                        callback.onFailure(PARSE_EXCEPTION);
                    }
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Same flow as the GET overload; the only difference is that a null reqType defaults to POST.
     */
    public <T extends BaseResponse> void postAsyncHttp(final BaseRequest req, final T baseResponse, final NetworkCallback callback) {
        initIfNeed();

        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION);
                return;
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
                return;
            }
        }

        Request request = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.POST;
            }
            request = buildRequest(req);
        } catch (Throwable e) {
            // 万能捕捉,防止因为接口层中的network问题导致crash
            e.printStackTrace();
        }
        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION);
                return;
            } else {
                NetworkLogger.e("request can not be null!");
                return;
            }
        }

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }

                String result = getResponseBody(response);
                if (result == null) {
                    callback.onFailure(HTTP_EXCEPTION);
                    return;
                }

                if (req.needParse) {
                    if (baseResponse != null && baseResponse.parserBody(result)) {
                        callback.onSuccess(baseResponse.getResultEntity());
                    } else {
                        callback.onFailure(PARSE_EXCEPTION);
                    }
                } else {
                    callback.onSuccess(result);
                }

            }
        });
    }

    @Deprecated
    public <T extends BaseResponse> void putAsyncHttp(final UploadRequest request, LinkedHashMap<String, String> headers, ProgressListener listener) {
        // Overwrites any headers already on the request, including with null.
        request.headers = headers;
        putAsyncHttp(request, listener);
    }

    @Deprecated
    public <T extends BaseResponse> void putAsyncHttp(UploadRequest request, ProgressListener listener) {
        // Adapts the older listener to ProgressListenerV3; onFinished drops the trace ID and the
        // response. A null listener stays null, and the upload then runs without callbacks.
        ProgressListenerV3 listenerV3 = null;
        if (listener != null) {
            listenerV3 = new ProgressListenerV3() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(long total, long current, boolean done, int id) {
                    listener.onProgress(total, current, done, id);
                }

                @Override
                public void onFinished(String traceId, Response response) {
                    listener.onFinished();
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.onFailure(code, msg);
                }
            };
        }

        putAsyncHttp(request, listenerV3);
    }

    /**
     * 上传
     *
     * @param request  UploadRequest
     * @param listener ProgressListenerV2
     * @deprecated
     */
    @Deprecated
    public void putAsyncHttp(UploadRequest request, ProgressListenerV2 listener) {
        // Same adapter as above, except the response is passed on to onFinished; only the trace ID
        // is dropped.
        ProgressListenerV3 listenerV3 = null;
        if (listener != null) {
            listenerV3 = new ProgressListenerV3() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(long total, long current, boolean done, int id) {
                    listener.onProgress(total, current, done, id);
                }

                @Override
                public void onFinished(String traceId, Response response) {
                    listener.onFinished(response);
                }

                @Override
                public void onFailure(int code, String msg) {
                    listener.onFailure(code, msg);
                }
            };
        }

        putAsyncHttp(request, listenerV3);
    }

    /**
     * Problems before enqueue, such as a missing client or a missing file, are only logged, and
     * the listener is never called.
     */
    public void putAsyncHttp(UploadRequest request, ProgressListenerV3 listener) {
        initIfNeed();

        if (mOkHttpClient == null) {
            NetworkLogger.e("please init IKNetworkManager first!");
            return;
        }

        Request httpRequest = buildPutRequest(request, listener);

        if (httpRequest == null) {
            NetworkLogger.e("request can not be null!");
            return;
        }

        Call call = mOkHttpClient.newCall(httpRequest);

        // onStart fires on the calling thread before the call is enqueued, so it precedes every
        // progress callback.
        if (listener != null) {
            listener.onStart();
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailure(HTTP_EXCEPTION, "Network Error");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Read before any close, because the header is needed for both outcomes.
                String traceId = getTraceId(response);
                // On a 2xx status the listener receives the open response and becomes responsible
                // for it; otherwise the response is closed here and the listener gets
                // RESULT_EXCEPTION with the trace ID.
                if (response.isSuccessful()) {
                    if (listener != null) {
                        listener.onFinished(traceId, response);
                    } else {
                        response.close();
                    }
                } else {
                    response.close();
                    if (listener != null) {
                        listener.onFailure(RESULT_EXCEPTION, "Result Error, traceId = " + traceId);
                    }
                }
            }
        });
    }

    private Request buildPutRequest(UploadRequest request, Progressive progressive) {
        final File file = new File(request.filePath);
        // A missing file yields null, which putAsyncHttp logs as a null request.
        if (!file.exists()) {
            return null;
        }

        // The identity hash of this File object becomes the id that ProgressRequestBody is
        // constructed with, so progress of different uploads can be told apart.
        int hashCode = System.identityHashCode(file);
        RequestBody fileBody = new ProgressRequestBody(hashCode, MediaType.parse(request.contentType), file, progressive);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(request.reqUrl);
        requestBuilder.put(fileBody);

        // Headers.of replaces the builder's headers as a whole rather than adding to them.
        if (request.headers != null) {
            requestBuilder.headers(Headers.of(request.headers));
        }

        return requestBuilder.build();
    }

    private Request buildRequest(BaseRequest req) {
        if (req == null) {
            return null;
        }

        Request request = null;
        // A null reqType throws here, which is why both callers fill a default first. PUT has no
        // branch, so it falls to default, returns null and ends as BUILD_REQUEST_EXCEPTION.
        switch (req.reqType) {
            case GET:
                Request.Builder builderGet = new Request.Builder();
                builderGet.url(req.reqUrl);
                builderGet.method("GET", null);
                if (req.headers != null) {
                    builderGet.headers(Headers.of(req.headers));
                }
                request = builderGet.build();
                break;

            case POST:
                RequestBody requestBody = null;
                // A null buildType throws here and is caught by the caller. Each of the four
                // constants has a converter, so requestBody stays null only if a converter returns
                // null.
                switch (req.buildType) {
                    case FORM_DATA:
                        requestBody = RequestBodyConvert.convertForForm(req);
                        break;

                    case BYTE:
                        // BYTE builds from extInfo, while TEXT uses reqBody.
                        requestBody = RequestBodyConvert.convertForByte(req.extInfo);
                        break;

                    case JSON:
                        requestBody = RequestBodyConvert.convertForJSON(req);
                        break;

                    case TEXT:
                        requestBody = RequestBodyConvert.mapForBody(req.reqBody);
                        break;
                }

                Request.Builder builderPost = new Request.Builder();
                builderPost.url(req.reqUrl);
                // OkHttp's builder rejects a null body for POST by throwing, which the callers
                // catch as a build failure.
                builderPost.post(requestBody);

                if (req.headers != null) {
                    builderPost.headers(Headers.of(req.headers));
                }

                request = builderPost.build();
                break;

            default:
                break;
        }

        return request;
    }

    /**
     * Like the older GET overload, but failures carry a message and the exception, and success
     * passes the trace ID and response headers. The parse target comes from the callback's generic
     * type argument.
     */
    public <T> void getAsyncHttp(final BaseRequest req, final NetworkCallbackV2<T> callback) {
        initIfNeed();

        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION, "基础网络库未初始化", null);
                return;
            } else {
                NetworkLogger.e("IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
                return;
            }
        }

        Request request = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.GET;
            }
            request = buildRequest(req);
        } catch (Throwable e) {
            // 万能捕捉,防止因为接口层中的network问题导致crash
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "构建request时出现异常", e);
                return;
            } else {
                // With no callback, the exception is logged and control falls through to the
                // null-request check below, which logs again and returns.
                NetworkLogger.e("found a exception when building request: " + e.toString());
            }
        }
        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "request为空", null);
                return;
            } else {
                NetworkLogger.e("request can not be null!");
                return;
            }
        }

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    return;
                }

                // As in the older overloads, a non-2xx body is still passed on as a result.
                String result = getResponseBody(response);
                String traceId = getTraceId(response);
                if (result == null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                    return;
                }

                if (!req.needParse) {
                    // The cast is unchecked; the raw text is delivered whatever T is.
                    callback.onSuccess(traceId, response.headers(), (T) result);
                    return;
                }

                // 尝试反射获取泛型类型
                ArrayList classes = ReflectUtils.getGenericClasses(callback);
                if (classes.size() <= 0) {
                    callback.onFailure(PARSE_EXCEPTION, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                // Json解析为model类
                T parsedObject = null;
                String className = "";
                Class<T> classT = (Class<T>) classes.get(0);
                if (classT == null) {
                    callback.onFailure(PARSE_EXCEPTION, "无法获取需要解析的泛型类", null);
                    return;
                } else if (classT.equals(String.class)) {
                    callback.onSuccess(traceId, response.headers(), (T) result);
                    return;
                } else {
                    // A null result from fromJson is treated as a parse failure below.
                    parsedObject = JsonUtils.fromJson(result, classT);
                    className = classT.getCanonicalName();
                }

                if (parsedObject != null) {
                    callback.onSuccess(traceId, response.headers(), parsedObject);
                } else {
                    // With className "com.example.User" and an empty trace ID, the message ends in
                    // "解析模型 = com.example.User, traceId = ".
                    String err = String.format("Json解析失败, 解析模型 = %s, traceId = %s", className, traceId);
                    callback.onFailure(PARSE_EXCEPTION, err, null);
                }
            }
        });
    }

    /**
     * Mirrors the V2 GET overload with POST as the default type; its parse-failure message carries
     * neither the class name nor the trace ID.
     */
    public <T> void postAsyncHttp(final BaseRequest req, final NetworkCallbackV2<T> callback) {
        initIfNeed();

        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION, "基础网络库未初始化", null);
                return;
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
                return;
            }
        }

        Request request = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.POST;
            }
            request = buildRequest(req);
        } catch (Throwable e) {
            // 万能捕捉,防止因为接口层中的network问题导致crash
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "构建request时出现异常", e);
                return;
            } else {
                NetworkLogger.e("构建request时出现异常: " + e.toString());
            }
        }
        if (request == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "request为空", null);
                return;
            } else {
                NetworkLogger.e("request can not be null!");
                return;
            }
        }

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    return;
                }

                String result = getResponseBody(response);
                String traceId = getTraceId(response);
                if (result == null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                    return;
                }

                if (!req.needParse) {
                    callback.onSuccess(traceId, response.headers(), (T) result);
                    return;
                }

                // 尝试反射获取泛型类型
                ArrayList classes = ReflectUtils.getGenericClasses(callback);
                if (classes.size() <= 0) {
                    callback.onFailure(PARSE_EXCEPTION, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                // Json解析为model类
                T parsedObject = null;
                Class<T> classT = (Class<T>) classes.get(0);
                if (classT == null) {
                    callback.onFailure(PARSE_EXCEPTION, "无法获取需要解析的泛型类", null);
                    return;
                } else if (classT.equals(String.class)) {
                    callback.onSuccess(traceId, response.headers(), (T) result);
                    return;
                } else {
                    parsedObject = JsonUtils.fromJson(result, classT);
                }

                if (parsedObject != null) {
                    callback.onSuccess(traceId, response.headers(), parsedObject);
                } else {
                    callback.onFailure(PARSE_EXCEPTION, "Json解析失败", null);
                }
            }
        });
    }

    /**
     * Picks the RequestBodyConvert method that buildRequest uses for a POST body.
     */
    public enum BUILD_TYPE {FORM_DATA, BYTE, JSON, TEXT}

    /**
     * PUT has no case in buildRequest; file uploads go through putAsyncHttp instead.
     */
    public enum REQ_TYPE {GET, POST, PUT}

    /**
     * The older callback type: success gets either the raw text or the parsed entity, and failure
     * gets only one of the integer codes.
     */
    public interface NetworkCallback<T> {
        void onSuccess(T result);

        void onFailure(int err);
    }
}
