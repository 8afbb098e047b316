/*
 * Sends a user's unregistration request to the push server and builds the request it carries.
 * unRegister moves the work to a new thread. There it builds a POST to the configured register
 * URL, with the config's atom map appended as query parameters, and a JSON body describing the
 * app, device, ROM and notification state. Settings come from the PushFacade singleton on each
 * read. ROM details come from the cached BuildProps.RomInfo. The response is only logged and never
 * returned or retried.
 */
package com.wellara.luban.comm.push.register;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.json.JsonUtils;
import app.push.PushFacade;
import app.push.log.PushLog;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.luban.comm.push.utils.BuildProps;
import com.wellara.luban.comm.push.utils.PushUtils;
import com.quavatro.ingkee.logger.IKLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RegisterHelper {

    private static final String TAG = "RegisterHelper";

    /**
     * Ids of zero or below return before any thread starts, so no request is sent for them.
     * Request building runs off the calling thread; on first use it may read system properties and
     * wait on a getprop child process.
     */
    public static void unRegister(final Context context, final int uid) {
        if (uid <= 0) {
            return;
        }
        Log.d(TAG, "unRegister: uid = " + uid);
        PushUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                BaseRequest<BaseModel> baseRequest = buildUnRegisterRequest(context, uid);

                // Both callbacks only log, so the caller gets no signal of success or failure.
                IKNetworkManager.getInstance().postAsyncHttp(baseRequest,
                        new BaseResponse<BaseModel>(BaseModel.class), new IKNetworkManager.NetworkCallback<BaseModel>() {
                            @Override
                            public void onFailure(int code) {
                                Log.e(TAG, "unRegister onFailure: " + code);
                            }

                            @Override
                            public void onSuccess(final BaseModel responseData) {
                                Log.d(TAG, "unRegister onSuccess: " + responseData);
                            }
                        });
            }
        });
    }

    private static BaseRequest<BaseModel> buildUnRegisterRequest(Context context, long uid) {
        // The int uid from unRegister is widened to long here. buildUrl throws if the register URL
        // is empty, and that happens on the worker thread.
        return buildRequest(context, buildUrl(getPushConfig().getRegisterUrl(), getPushConfig().getAtomMap()), uid);
    }

    /**
     * Returns 1 only when the class named below loads and its static isSupportPush returns true. A
     * missing class or method, a false or null result, or any exception gives 0.
     */
    public static int isSupportOPush() {
        try {
            Class<?> clientCls = Class.forName("com.heytap.msp.push.HeytapPushManager");
            Method method = clientCls.getMethod("isSupportPush");
            Boolean result = (Boolean) method.invoke(null);
            if (result != null && result) {
                return 1;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            IKLog.i(TAG, "isSupportOPush: 反射失败，未集成OPPO推送， " + e.getMessage());
        } catch (Exception e) {
            IKLog.e(TAG, "isSupportOPush: " + e.getMessage());
            PushLog.logInfo(TAG, "BuildProps isSupportOPush error:" + e.getMessage());
        }
        return 0;
    }

    private static BaseRequest<BaseModel> buildRequest(Context context, String url, long uid) {
        BaseRequest<BaseModel> request = new BaseRequest<>();
        request.reqUrl = url;
        request.reqType = IKNetworkManager.REQ_TYPE.POST;
        request.buildType = IKNetworkManager.BUILD_TYPE.JSON;

        Map<String, Object> map = new HashMap<>();
        map.put("platform", 2);
        map.put("app_id", getPushConfig().getAppId());
        map.put("version", getVersionCode(context));
        map.put("model", Build.BRAND); // 品牌
        // Always true when called from unRegister, since it rejects ids of zero or below; the id
        // is sent as a decimal string.
        if (uid != 0) {
            map.put("id", String.valueOf(uid));
        }
        map.put("device_id", getPushConfig().getSmid());

        // getRomInfo returns a shared cached instance, so this sets support_opush on that object
        // for later readers too. The RomInfo is then stored in the body as one JSON string.
        BuildProps.RomInfo romInfo = BuildProps.getRomInfo();
        romInfo.setSupportOpush(isSupportOPush());
        map.put("rom", JsonUtils.toJson(romInfo)); // 不同厂商的系统名称和版本号

        boolean enabled = PushUtils.isNotificationEnabled(context);
        map.put("notify_enable", enabled ? 1 : 0);

        PushLog.logInfo(TAG, "buildRequest reqBody:" + map);

        request.reqBody = map;
        return request;
    }

    /**
     * Builds an int from versionName by zero-padding single-digit parts after the first and
     * joining them all. For example, 1.2.10 becomes 1, 02, 10, giving 10210, and 3.5 becomes 305.
     * Returns 0 without a PackageManager, and 1 when the lookup fails, versionName is null or a
     * part is not numeric.
     */
    private static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return 0;
        }
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            String versionName = info.versionName;
            StringBuilder versionBuild = new StringBuilder();
            String[] items = versionName.split("\\.");
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (i == 0) {
                    versionBuild.append(item);
                } else if (item.length() == 1) {
                    versionBuild.append("0").append(item);
                } else {
                    versionBuild.append(item);
                }
            }
            return Integer.parseInt(versionBuild.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Adds each non-null map entry as key=value in the map's iteration order, with the value
     * URL-encoded as UTF-8 and the key left as is. A URL that already has a query gets a trailing
     * & first. A URL without one gets ? unless it already ends with ?. For example, /p with
     * entries a to "b c", n to null and k to 1 gives /p?a=b+c&k=1.
     */
    private static String buildUrl(String url, Map<String, String> paramsMap) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalAccessError("URL为空");
        }
        StringBuilder sb = new StringBuilder();

        Uri uri = Uri.parse(url);
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        if (queryParameterNames.size() != 0) {
            sb.append(url).append("&");
        } else {
            sb.append(url);
            if (url.charAt(url.length() - 1) != '?') {
                sb.append("?");
            }
        }

        if (paramsMap != null) {
            Set<Map.Entry<String, String>> entries = paramsMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (entry.getValue() == null) {
                    continue;
                }

                String key = entry.getKey();
                String value = entry.getValue();
                if (sb.lastIndexOf("?") != sb.length() - 1 && sb.lastIndexOf("&") != sb.length() - 1) {
                    // url后面有可能直接就是问号或&，如果都不是就继续拼接参数
                    sb.append("&");
                }
                try {
                    sb.append(key)
                            .append("=")
                            .append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private static PushFacade.PushConfig getPushConfig() {
        return PushFacade.getInstance().getPushConfig();
    }

    private static class Meta implements Serializable {
        int push_type;
        String token;

        Meta(int pushType, String token) {
            this.push_type = pushType;
            this.token = token;
        }
    }

}
