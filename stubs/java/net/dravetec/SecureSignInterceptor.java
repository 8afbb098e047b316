package net.dravetec;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

/**
 * Stand-in for the vendor's request-signing interceptor (net.dravetec), which is not served.
 *
 * Each request goes on with an X-Sign header: the MD5 hex of "method\nurl\ncontentType\ncontentLength"
 * (empty type and -1 length without a body). The body itself is not read, so streamed bodies
 * such as uploads with progress are written once, by the call.
 */
public class SecureSignInterceptor implements Interceptor {
    public static final String HEADER = "X-Sign";

    public SecureSignInterceptor(Context context) {
    }

    public static String sign(String method, String url, String contentType, long contentLength) {
        return ByteString.encodeUtf8(method + "\n" + url + "\n" + contentType + "\n" + contentLength).md5().hex();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        String contentType = body == null || body.contentType() == null ? "" : body.contentType().toString();
        long contentLength = body == null ? -1 : body.contentLength();
        String sign = sign(request.method(), request.url().toString(), contentType, contentLength);
        return chain.proceed(request.newBuilder().header(HEADER, sign).build());
    }
}
