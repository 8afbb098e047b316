/*
 * Drives IKNetworkManager's request forms against an HttpStandIn started for the class. These are
 * GET and POST with the typed NetworkCallbackV2, GET and POST with the legacy NetworkCallback plus
 * a BaseResponse, and a PUT upload with a progress listener. Each helper turns the callbacks into
 * a CompletableFuture that holds the result on success or the Integer error code on failure, and
 * waits up to 20 s for it. The assertions check what the callbacks delivered and what the server
 * recorded. They also check the codes for an unparsable body, a refused connection, a failed
 * upload and a body cut short.
 */
package com.wellara.core.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;
import com.wellara.core.network.api.NetworkCallbackV2;
import com.wellara.core.network.api.ProgressListenerV3;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.core.network.http.UploadRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Response;
import standin.HttpStandIn;
import standin.TcpStandIn;

@RunWith(RobolectricTestRunner.class)
public class IKNetworkManagerTest {
    /**
     * Every URL built by request() starts here, and the assertions expect the server started below
     * to answer at this address.
     */
    private static final String BASE = "http://127.0.0.1:18480";
    private static HttpStandIn http;

    @BeforeClass
    public static void startServer() throws Exception {
        // The TcpStandIn is only passed to the constructor here and is not started.
        http = new HttpStandIn(new TcpStandIn());
        http.start();
    }

    @AfterClass
    public static void stopServer() {
        http.stop();
    }

    /** Get and post in both callback forms and a put-upload reach the stand-in on NetworkInitializer's client. */
    @Test
    public void eachRequestFormReachesServer() throws Exception {
        IKNetworkManager manager = IKNetworkManager.getInstance();
        CompletableFuture<Object> result = new CompletableFuture<>();
        // Both callbacks complete one future, success with the model and failure with the Integer
        // code. A failure therefore shows up as a ClassCastException at the cast below rather than
        // as a timeout.
        manager.getAsyncHttp(request("/api/v2/base/serviceinfo/info", null), new NetworkCallbackV2<ServiceInfoModel>() {
            @Override
            public void onSuccess(String traceId, Headers headers, ServiceInfoModel data) {
                result.complete(data);
            }

            @Override
            public void onFailure(int code, String errorMessage, Throwable throwable) {
                result.complete(code);
            }
        });
        assertEquals(11, ((ServiceInfoModel) get(result)).data.servers.size());

        CompletableFuture<Object> posted = new CompletableFuture<>();
        BaseRequest post = request("/push/register", IKNetworkManager.BUILD_TYPE.JSON);
        // The single-entry map is expected to go out as the exact body {"probe":"v2"}, which is
        // checked further down.
        post.reqBody = Collections.singletonMap("probe", "v2");
        manager.postAsyncHttp(post, new NetworkCallbackV2<BaseModel>() {
            @Override
            public void onSuccess(String traceId, Headers headers, BaseModel data) {
                posted.complete(data);
            }

            @Override
            public void onFailure(int code, String errorMessage, Throwable throwable) {
                posted.complete(code);
            }
        });
        assertTrue(((BaseModel) get(posted)).isSuccess());

        BaseRequest legacyGet = request("/h5/privacy.html", null);
        // With needParse false, onSuccess is expected to get the raw page text instead of a parsed
        // BaseModel.
        legacyGet.needParse = false;
        assertTrue(((String) legacy(false, legacyGet)).contains("<h1>privacy</h1>"));
        // Built as TEXT, yet its map body is still expected to go out as the JSON {"probe":"v1"}
        // checked below.
        BaseRequest legacyPost = request("/log/upload", IKNetworkManager.BUILD_TYPE.TEXT);
        legacyPost.reqBody = Collections.singletonMap("probe", "v1");
        assertTrue(((BaseModel) legacy(true, legacyPost)).isSuccess());
        assertTrue(http.requests().stream().anyMatch(r -> r.method.equals("POST") && r.body.equals("{\"probe\":\"v2\"}")));
        assertTrue(http.requests().stream().anyMatch(r -> r.method.equals("POST") && r.body.equals("{\"probe\":\"v1\"}")));

        File file = File.createTempFile("upload", ".bin");
        // The file holds 5000 zero bytes, so progress is expected at 2048, then 4096, and then the
        // last 904 bytes bring it to 5000.
        Files.write(file.toPath(), new byte[5000]);
        List<Long> progress = new CopyOnWriteArrayList<>();
        assertEquals(200, upload("/cdn/speedtest.bin", file, progress));
        assertEquals(List.of(2048L, 4096L, 5000L), progress);
        // The server is expected to record the PUT body by its length, as the text "5000 bytes".
        assertTrue(http.requests().stream().anyMatch(r -> r.method.equals("PUT") && r.body.equals("5000 bytes")));
    }

    /** A body that doesn't parse, a refused connection and a failed upload come back as their error codes. */
    @Test
    public void errorsComeBackAsCodes() throws Exception {
        // Unlike the earlier privacy-page call, needParse is left as built here. The HTML must
        // then be parsed as a BaseModel, and the call comes back as 1003.
        assertEquals(1003, legacy(false, request("/h5/privacy.html", null)));
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The same parse failure on the typed form is expected to give the same 1003 through
        // onFailure.
        IKNetworkManager.getInstance().getAsyncHttp(request("/h5/service.html", null), new NetworkCallbackV2<BaseModel>() {
            @Override
            public void onSuccess(String traceId, Headers headers, BaseModel data) {
                result.complete(data);
            }

            @Override
            public void onFailure(int code, String errorMessage, Throwable throwable) {
                result.complete(code);
            }
        });
        assertEquals(1003, get(result));
        BaseRequest refused = request("", null);
        // Port 1 on loopback is expected to refuse the connection, and that case comes back as
        // 1001.
        refused.reqUrl = "http://127.0.0.1:1/";
        assertEquals(1001, legacy(false, refused));
        File file = File.createTempFile("upload", ".bin");
        // A PUT of an empty file to a path the server doesn't serve is expected to fail with 1002.
        assertEquals(1002, upload("/cdn/missing.bin", file, new CopyOnWriteArrayList<>()));
    }

    /** A connection that drops before the body's Content-Length is in comes back as a network error, not as the part read. */
    @Test
    public void bodyCutOffPartwayIsANetworkError() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    String line;
                    // Reads and discards request lines until the blank line that ends the headers.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    // Promises 100 body bytes but sends only the 8 bytes of <h1>priv;
                    // try-with-resources then closes the socket.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<h1>priv".getBytes(UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            BaseRequest cut = request("", null);
            cut.reqUrl = "http://127.0.0.1:" + server.getLocalPort() + "/h5/privacy.html";
            cut.needParse = false;
            // Expected as 1001 rather than as the 8-byte fragment, even though needParse is false.
            assertEquals(1001, legacy(false, cut));
        }
    }

    private static BaseRequest request(String path, IKNetworkManager.BUILD_TYPE buildType) {
        BaseRequest request = new BaseRequest();
        request.reqUrl = BASE + path;
        request.buildType = buildType;
        return request;
    }

    /** The legacy callback form: a BaseModel response for GET or POST; the result or the error code. */
    private static Object legacy(boolean post, BaseRequest request) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        IKNetworkManager.NetworkCallback callback = new IKNetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(Object value) {
                result.complete(value);
            }

            @Override
            public void onFailure(int err) {
                result.complete(err);
            }
        };
        // The BaseModel response type is passed for both forms; when needParse is false, the raw
        // text comes back instead.
        BaseResponse<BaseModel> response = new BaseResponse<>(BaseModel.class);
        if (post) {
            IKNetworkManager.getInstance().postAsyncHttp(request, response, callback);
        } else {
            IKNetworkManager.getInstance().getAsyncHttp(request, response, callback);
        }
        return get(result);
    }

    /** Puts the file; the HTTP status on success or the error code, with the progress reported. */
    private static int upload(String path, File file, List<Long> progress) throws Exception {
        UploadRequest request = new UploadRequest();
        request.reqUrl = BASE + path;
        request.filePath = file.getPath();
        request.contentType = "application/octet-stream";
        CompletableFuture<Object> result = new CompletableFuture<>();
        IKNetworkManager.getInstance().putAsyncHttp(request, new ProgressListenerV3() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long total, long current, boolean done, int id) {
                progress.add(current);
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                result.complete(code);
            }

            @Override
            public void onFinished(String traceId, Response response) {
                // Success hands back the HTTP status, so a passing upload yields 200.
                result.complete(response.code());
            }
        });
        return (Integer) get(result);
    }

    private static Object get(CompletableFuture<Object> result) throws Exception {
        // A callback that never fires fails the test with a TimeoutException after 20 s.
        return result.get(20, TimeUnit.SECONDS);
    }
}
