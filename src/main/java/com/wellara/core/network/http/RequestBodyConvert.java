/*
 * Turns a BaseRequest or a parameter map into an OkHttp body: form fields, a JSON body, a raw byte
 * body, or map JSON sent as text/plain.
 */
package com.wellara.core.network.http;

import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.utils.NetworkLogger;

import app.json.JsonUtils;

import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBodyConvert {
    /**
     * MediaType 是用来描述Request Body的类型，
     * 可以解析Content-Type的字符串信息
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType TEXT_ONLY = MediaType.parse("text/plain");

    /**
     * param[a=1,b=2...]
     * 以网站表单只传递字符串数据，不传递二进制数据为前提
     *
     * @param request
     * @return
     */
    public static RequestBody convertForForm(BaseRequest request) {
        // Form fields come first from the request's own serialized JSON fields, then from each
        // reqBody entry converted with toString; FormBody keeps both if a key repeats.
        FormBody.Builder b = new FormBody.Builder();
        String json = JsonUtils.toJson(request);
        NetworkLogger.d(json);

        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                b.add(key, obj.getString(key));
            }
        } catch (JSONException e) {
            // A parse failure is only logged, so fields added before it are kept and reqBody
            // entries are still appended.
            e.printStackTrace();
        }

        Map<String, Object> reqBody = request.reqBody;
        if (reqBody != null) {
            for (String key : reqBody.keySet()) {
                b.add(key, request.reqBody.get(key).toString());
            }
        }

        return b.build();
    }

    /**
     * JSON param
     *
     * @param request
     * @return
     */
    public static RequestBody convertForJSON(BaseRequest request) {
        String json = "";
        // A null or empty reqBody yields a zero-length JSON body, not an empty object.
        if (request.reqBody != null && request.reqBody.size() > 0) {
            json = JsonUtils.toJson(request.reqBody);
        }
        return RequestBody.create(JSON, json);
    }

    /**
     * byte[] param
     *
     * @param map
     * @return
     */
    public static RequestBody convertForByte(Map<String, Object> map) {
        byte[] byteData = new byte[0];
        Iterator<String> it = map.keySet().iterator();
        // Exactly one entry is expected and its value must be a byte[]; an empty map skips the
        // loop and yields a zero-length body.
        if (map.size() > 1) throw new IllegalArgumentException("byteParam只能存在唯一一个byte[]参数");
        while (it.hasNext()) {
            String key = it.next();
            byteData = (byte[]) map.get(key);
        }

        return RequestBody.create(TEXT, byteData);
    }

    /**
     * map param, sent as JSON text
     *
     * @param params
     * @return
     */
    public static RequestBody mapForBody(Map<String, Object> params) {
        String json = "";
        // An empty map is sent as an empty string, and any non-empty map is JSON labelled as
        // text/plain.
        if (params.size() > 0) {
            json = JsonUtils.toJson(params);
        }
        return RequestBody.create(TEXT, json);
    }
}
