package com.wellara.core.network.model;

import com.wellara.core.network.IKNetworkManager;

import java.util.Map;

/**
 * 网络请求参数基类
 *
 * The fields are transient: convertForForm serialises the request with gson, so only the fields a
 * subclass adds become form fields, and reqBody is added on its own after them.
 */
public class BaseRequest<T> {
    public transient String reqUrl;
    // Left null so get and post can fill in their own type.
    public transient IKNetworkManager.REQ_TYPE reqType;
    public transient IKNetworkManager.BUILD_TYPE buildType;
    public transient Map<String, String> headers;
    /**
     * Transient, so gson leaves it out. convertForForm adds its entries after the subclass's
     * fields instead.
     */
    public transient Map<String, Object> reqBody;
    public transient Map<String, Object> extInfo;
    // Parsed into the response model unless a caller asks for the raw body.
    public transient boolean needParse = true;
}
