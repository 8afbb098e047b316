package com.wellara.core.network.http;

import com.wellara.core.network.model.BaseRequest;

/**
 * 上传请求: the file at filePath is sent by PUT to reqUrl with contentType and the headers.
 */
public class UploadRequest extends BaseRequest {
    /**
     * These fields are not transient like the base fields, so gson serialises them.
     */
    public String filePath;
    public String contentType;
}
