/*
 * Times each OkHttp call step by step into one NetworkLogModel, reports timings to the network
 * quality evaluator and passes the finished model to the log collector. FACTORY builds one
 * instance per call and gives it the CallEventListeners made by the shared factories. Each
 * callback takes System.nanoTime stamps, turns differences between them into millisecond strings
 * on the model and then forwards the same event to those listeners. The differences rely on
 * OkHttp's callback order: callStart, then optional DNS and connect steps, then request and
 * response headers and bodies, and finally callEnd or callFailed, where totals and quality scores
 * are written and the model is submitted.
 */
package app.network.quality;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.iknetevaluator.model.HttpRttReport;
import com.quavatro.iknetevaluator.model.NetQualityReport;
import com.quavatro.ingkee.network.quality.track.NetworkLogModel;
import com.quavatro.ingkee.network.quality.track.NetworkLogCollector;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;

import app.net.check.PairChecker;
import app.net.events.CallEventListener;
import app.net.proxy.ExidGenerator;
import app.net.proxy.ProxyUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class NetworkQualityEventListener extends EventListener {

    /**
     * Parsed from the call's URL; it supplies host, path and scheme for the model and the xid
     * query parameter for the exid.
     */
    private Uri uri;

    /**
     * Stamps from System.nanoTime are meaningful only as differences between each other; a stamp
     * whose callback never ran for this call stays 0.
     */
    private long callStartNanos;
    private long callEndNanos;
    private long callFailedNanos;

    private long requestHeadersStartNanos;
    private long requestBodyEndNanos;

    private long responseHeadersStartNanos;
    private long responseHeadersEndNanos;
    private long responseBodyEndNanos;

    private long dnsStartNanos;
    private long dnsEndNanos;

    private long connectStartNanos;
    private long connectEndNanos;
    private long connectFailedNanos;
    private long secureConnectStartNanos;
    private long secureConnectEndNanos;

    /**
     * Each of these receives every event after this class has recorded it; when the list is null,
     * nothing is forwarded.
     */
    private ArrayList<CallEventListener> metricsListeners;

    /**
     * A per-call record, filled field by field as strings across the callbacks and handed to the
     * collector in callEnd or callFailed.
     */
    private NetworkLogModel metrics;

    /**
     * Shared by all calls; the copy-on-write list lets FACTORY iterate a snapshot on any thread
     * even while the list changes.
     */
    private static CopyOnWriteArrayList<CallEventListener.Factory> factories = new CopyOnWriteArrayList<>();

    // 是否走了建联流程
    private boolean connectStarted;

    /**
     * A static checker for host and IP pairs; while it is null, every call records dnsOptimize as
     * -1.
     */
    private static PairChecker dnsOptimizer;

    /**
     * Only the URL and the listener list are kept; callId and the passed start time are not
     * stored, and callStartNanos is set when callStart runs.
     */
    public NetworkQualityEventListener(long callId, HttpUrl httpUrl, long callStartNanos, ArrayList<CallEventListener> metricsListeners) {

        metrics = new NetworkLogModel();

        this.uri = Uri.parse(httpUrl.toString());
        this.metricsListeners = metricsListeners;
        fillRequestInfo();
    }

    private void fillRequestInfo() {

        // Wall-clock milliseconds, readable as a time of day, unlike the nanoTime stamps used for
        // durations.
        metrics.fetchStart = String.valueOf(System.currentTimeMillis());

        metrics.reqHost = uri.getHost();
        metrics.reqPath = uri.getPath();
        metrics.reqScheme = uri.getScheme();
    }


    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);

        logCallEvent("requestBodyStart");

        // Forwarding comes after recording and follows list order; a null entry ends forwarding of
        // this event to the entries after it. Every callback uses the same loop.
        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.requestBodyStart(call);
            }
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);

        // Marks the start of the request; it is the base for block, reqCost, req, and the rtt and
        // waiting values in callEnd.
        requestHeadersStartNanos = System.nanoTime();

        // block is the gap between this call's own connection finishing and its request starting,
        // e.g. connectEnd at 50 ms and request headers at 53 ms give "3.000"; on a pooled
        // connection it is left unset.
        if (connectStarted) {
            long block = requestHeadersStartNanos - this.connectEndNanos;
            metrics.block = formatMillis(block);
        }


        // On a pooled connection neither dnsStart nor connectStart runs, so task is first set here
        // as the wait from callStart to the request, e.g. 12 ms gives "12.000".
        if (TextUtils.isEmpty(metrics.task)) {
            long task = requestHeadersStartNanos - callStartNanos;
            metrics.task = formatMillis(task);
        }

        // Wall-clock time at which the request began, recorded alongside fetchStart.
        metrics.reqStart = String.valueOf(System.currentTimeMillis());


        logCallEvent("requestHeadersStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.requestHeadersStart(call);
            }
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);

        logCallEvent("responseBodyStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.responseBodyStart(call);
            }
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);

        // Base for resCost, which is measured to the end of the response body.
        responseHeadersStartNanos = System.nanoTime();

        logCallEvent("responseHeadersStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.responseHeadersStart(call);
            }
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);

        secureConnectStartNanos = System.nanoTime();

        logCallEvent("secureConnectStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.secureConnectStart(call);
            }
        }
    }

    /**
     * Only the names callEnd and callFailed produce output, and only when the tracker config
     * exists and is debuggable; in that case the whole model is logged after those callbacks have
     * filled it. All other names are ignored.
     */
    private void logCallEvent(String toLog) {
        if (toLog.equalsIgnoreCase("callEnd") || toLog.equalsIgnoreCase("callFailed")) {
            TrackerConfig config = Trackers.getInstance().getTrackerConfig();
            if (config != null && config.isDebuggable()) {
                Log.i("NetworkQuality", "Network info: " + metrics.toString());
            }
        }
    }


    @Override
    public void callStart(Call call) {
        super.callStart(call);

        // Origin for task, total and waiting.
        callStartNanos = System.nanoTime();

        metrics.reqMethod = call.request().method();

        logCallEvent("callStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.callStart(call);
            }
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        // A DNS lookup starts the connection path, so task is always overwritten here with the
        // time from callStart to the lookup, and connectStart then keeps that value.
        dnsStartNanos = System.nanoTime();

        long task = dnsStartNanos - callStartNanos;
        metrics.task = formatMillis(task);

        logCallEvent("dnsStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.dnsStart(call, domainName);
            }
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);

        logCallEvent("connectionReleased");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.connectionReleased(call, connection);
            }
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);

        dnsEndNanos = System.nanoTime();

        long deltaNanos = dnsEndNanos - dnsStartNanos;

        // dns is the lookup time; callEnd and callFailed also check whether it is set to choose
        // where cost starts.
        metrics.dns = formatMillis(deltaNanos);

        logCallEvent("dnsEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.dnsEnd(call, domainName, inetAddressList);
            }
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);

        responseBodyEndNanos = System.nanoTime();

        // resCost spans the first response header to the last body byte, so it covers the download
        // of both headers and body.
        long resCost = responseBodyEndNanos - responseHeadersStartNanos;
        metrics.resCost = formatMillis(resCost);

        // req spans the whole exchange after the request began, covering upload, server wait and
        // download, e.g. headers at 100 ms and body end at 340 ms give "240.000".
        long req = responseBodyEndNanos - requestHeadersStartNanos;
        metrics.req = formatMillis(req);

        // The number of body bytes actually read, unlike respSize, which comes from the
        // Content-Length header.
        metrics.totalBytesReceived = String.valueOf(byteCount);

        logCallEvent("responseBodyEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.responseBodyEnd(call, byteCount);
            }
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);

        // When OkHttp tries several routes, each attempt overwrites this stamp, so connect
        // measures only the last attempt.
        connectStartNanos = System.nanoTime();

        // task stays as dnsStart set it; it is filled here only when no lookup ran first.
        if (TextUtils.isEmpty(metrics.task)) {
            long task = connectStartNanos - callStartNanos;
            metrics.task = formatMillis(task);
        }

        // Marks that this call opened a connection, which changes where block and cost start.
        connectStarted = true;

        // "0" marks a fresh connection; nothing in this class sets any other value, so a pooled
        // connection leaves the field unset.
        metrics.conReused = "0";

        logCallEvent("connectStart");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.connectStart(call, inetSocketAddress, proxy);
            }
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);

        secureConnectEndNanos = System.nanoTime();

        long deltaNanos = secureConnectEndNanos - secureConnectStartNanos;

        // secureConnect is the TLS handshake time; OkHttp reports it inside the connect span.
        metrics.secureConnect = formatMillis(deltaNanos);

        logCallEvent("secureConnectEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.secureConnectEnd(call, handshake);
            }
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);

        connectEndNanos = System.nanoTime();
        long deltaNanos = connectEndNanos - connectStartNanos;

        // connect spans the TCP setup plus any TLS handshake, measured from the latest
        // connectStart.
        metrics.connect = formatMillis(deltaNanos);

        logCallEvent("connectEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.connectEnd(call, inetSocketAddress, proxy, protocol);
            }
        }
    }

    @Override
    public void connectFailed(Call call,
                              InetSocketAddress inetSocketAddress,
                              Proxy proxy,
                              Protocol protocol,
                              IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);

        // Sets respCode now from this failure; if callFailed follows, it maps its own exception
        // again.
        mapExceptionToCode(ioe);

        connectFailedNanos = System.nanoTime();
        long deltaNanos = connectFailedNanos - connectStartNanos;

        // On failure, connect holds the time until the attempt failed, and connectEndNanos keeps
        // its earlier value.
        metrics.connect = formatMillis(deltaNanos);

        logCallEvent("connectFailed");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
            }
        }
    }


    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);

        // The remote address lookup may throw, e.g. a NullPointerException when the socket has no
        // remote address; the catch lets the remaining fields still be filled.
        try {
            Socket tcpSocket = connection.socket();
            InetSocketAddress address = (InetSocketAddress) tcpSocket.getRemoteSocketAddress();
            metrics.ip = address.getAddress().getHostAddress();
            // The value is "-1" when no checker is set, "0" when the host or IP is empty or the
            // pair does not match, and "1" when it matches.
            metrics.dnsOptimize = dnsOptimizer == null ? "-1" : (TextUtils.isEmpty(metrics.reqHost) || TextUtils.isEmpty(metrics.ip) ? "0" : (dnsOptimizer.matches(metrics.reqHost, metrics.ip) ? "1" : "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        metrics.netProtocolName = connection.protocol().toString();
        Handshake handshake = connection.handshake();

        metrics.sysProxy = ProxyUtils.describeProxies();
        Route route = connection.route();
        Proxy proxy = route == null ? null : route.proxy();
        // The value is "custom" when there is no route or proxy, "no" for a direct route, and
        // "yes" for an HTTP or SOCKS proxy.
        metrics.reqProxy = proxy == null ? "custom" : proxy.type() == Proxy.Type.DIRECT ? "no" : "yes";

        // Plain HTTP connections have no handshake, so the TLS version and certificate fields stay
        // unset.
        if (null != handshake) {
            metrics.tlsProtocolVersion = handshake.tlsVersion().javaName();

            List<Certificate> peerCerts = handshake.peerCertificates();
            if (peerCerts != null && !peerCerts.isEmpty()) {
                // The first peer certificate is the server's own, because the chain starts with
                // the leaf.
                Certificate peerCert = peerCerts.get(0);
                if (peerCert instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) peerCert;
                    Principal issuerPrincipal = x509Certificate.getIssuerDN();
                    Principal subjectPrincipal = x509Certificate.getSubjectDN();
                    metrics.peerCertIssuer = issuerPrincipal == null ? "" : issuerPrincipal.getName();
                    metrics.peerCertSubject = subjectPrincipal == null ? "" : subjectPrincipal.getName();
                }
            }
        }

        logCallEvent("connectionAcquired");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.connectionAcquired(call, connection);
            }
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);

        logCallEvent("requestHeadersEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.requestHeadersEnd(call, request);
            }
        }
    }


    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);

        requestBodyEndNanos = System.nanoTime();

        long deltaNanos = requestBodyEndNanos - requestHeadersStartNanos;
        // reqCost spans from the first request header to the end of the body; OkHttp calls
        // requestBodyEnd only when a body is sent, so bodiless requests leave reqCost and
        // totalBytesSent unset.
        metrics.reqCost = formatMillis(deltaNanos);

        metrics.totalBytesSent = String.valueOf(byteCount);

        logCallEvent("requestBodyEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.requestBodyEnd(call, byteCount);
            }
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);

        // End point of rtt in callEnd.
        responseHeadersEndNanos = System.nanoTime();

        long sentRequestAtMillis = response.sentRequestAtMillis();
        long receivedResponseAtMillis = response.receivedResponseAtMillis();

        metrics.reqTime = String.valueOf(sentRequestAtMillis);
        metrics.respTime = String.valueOf(receivedResponseAtMillis);
        metrics.respCode = String.valueOf(response.code());

        Headers headers = response.headers();

        if (headers != null) {
            // This is null when the response has no Content-Length header, e.g. with a chunked
            // body; callEnd then skips its quality report.
            metrics.respSize = headers.get("Content-Length");
        } else {
            metrics.respSize = "";
        }

        // A failure while building the exid is printed and leaves the exid unset; uid is "" when
        // there is no tracker config, and xid is null when the URL has no xid parameter.
        try {
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            String uid = trackerConfig != null ? trackerConfig.getUid() : "";
            String xid = uri.getQueryParameter("xid");
            metrics.exid = ExidGenerator.generate(uri.getPath(), uid, xid, String.valueOf(sentRequestAtMillis));
        } catch (Exception e) {
            e.printStackTrace();
        }

        logCallEvent("responseHeadersEnd");

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.responseHeadersEnd(call, response);
            }
        }
    }


    @Override
    public void callEnd(Call call) {
        super.callEnd(call);

        callEndNanos = System.nanoTime();

        // cost measures the network part of the call: from dnsStart when a lookup ran, else from
        // connectStart when a connection opened, else from the first request header. For example,
        // callStart at 0, dnsStart at 2 ms and callEnd at 150 ms give cost "148.0" and total
        // "150.0". Unlike formatMillis, these strings use Double's default text form.
        if (connectStarted) {
            if(!TextUtils.isEmpty(metrics.dns)){
                double cMills = (double) (callEndNanos - dnsStartNanos) / 1000000;
                metrics.cost = String.valueOf(cMills);
            } else {
                double cMills = (double) (callEndNanos - connectStartNanos) / 1000000;
                metrics.cost = String.valueOf(cMills);
            }
        } else {
            double cMills = (double) (callEndNanos - requestHeadersStartNanos) / 1000000;
            metrics.cost = String.valueOf(cMills);
        }
        metrics.ucost = metrics.cost;
        double tMills = (double) (callEndNanos - callStartNanos) / 1000000;
        metrics.total = String.valueOf(tMills);

        try {
            // If respCode or respSize is not a number, the parse throws and the catch skips the
            // report; 4xx responses are never reported.
            int respCode = Integer.parseInt(metrics.respCode);
            if (!(400 <= respCode && respCode < 500)) {
                // Content-Length in KB, e.g. 2048 bytes gives 2.0.
                double len = Long.parseLong(metrics.respSize) / 1024.0;
                double rtt = (double) (responseHeadersEndNanos - requestHeadersStartNanos) / 1000000;
                // waiting is the time from callStart to the request minus the DNS and connect
                // spans, e.g. a request at 120 ms after 20 ms of DNS and 60 ms of connect gives
                // 40.0; on a pooled connection those stamps are 0 and the spans drop out.
                double waiting = (double) (requestHeadersStartNanos - callStartNanos - (dnsEndNanos - dnsStartNanos) - (connectEndNanos - connectStartNanos)) / 1000000;
                HttpRttReport report = new HttpRttReport(rtt, len, waiting);
                report.statusCode = respCode;
                IkNetQualityEvaluator.getInstance().updateRttReport(report);
            }
        } catch (Exception ignored) {
        }

        // Scores are read from the evaluator for every call, whether or not a report was sent
        // above.
        NetQualityReport evaluateReport = IkNetQualityEvaluator.getInstance().getNetQuality();

        metrics.netStatus = evaluateReport.describeNetQuality();
        metrics.delayScore = String.valueOf(evaluateReport.delayScore);
        metrics.stabilityScore = String.valueOf(evaluateReport.stabilityScore);
        metrics.waitScore = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());


        logCallEvent("callEnd");

        // Requests to /log/upload are not added to the collector; every other call adds its model
        // once here.
        if (!TextUtils.equals(metrics.reqPath, "/log/upload")) {
            NetworkLogCollector.getInstance().addLog(metrics);
        }


        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.callEnd(call);
            }
        }
    }


    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);

        // Exceptions with no mapping leave respCode as it was, e.g. an HTTP status from
        // responseHeadersEnd or a code from connectFailed.
        mapExceptionToCode(ioe);


        callFailedNanos = System.nanoTime();

        if (connectStarted) {
            if(!TextUtils.isEmpty(metrics.dns)){
                double cMills = (double) (callFailedNanos - dnsStartNanos) / 1000000;
                metrics.cost = String.valueOf(cMills);
            } else {
                double cMills = (double) (callFailedNanos - connectStartNanos) / 1000000;
                metrics.cost = String.valueOf(cMills);
            }
        } else {
            // A call that failed before its request headers (a failed lookup, an early cancel)
            // counts from call start.
            double cMills = (double) (callFailedNanos - (requestHeadersStartNanos != 0 ? requestHeadersStartNanos : callStartNanos)) / 1000000;
            metrics.cost = String.valueOf(cMills);
        }
        metrics.ucost = metrics.cost;
        double tMills = (double) (callFailedNanos - callStartNanos) / 1000000;
        metrics.total = String.valueOf(tMills);


        // Only timeouts and unknown hosts feed the evaluator; other failures only fill the model.
        try {
            int respCode = Integer.parseInt(metrics.respCode);
            if (respCode == 1003 || respCode == 1004) { // SocketTimeout or UnknownHost
                // respSize is normally unset when the call failed before any response headers; such
                // a call counts as 1 KB, since the evaluator drops reports without a positive size.
                double len = TextUtils.isEmpty(metrics.respSize) ? 1 : Long.parseLong(metrics.respSize) / 1024.0;
                double waiting = (double) (requestHeadersStartNanos - callStartNanos - (dnsEndNanos - dnsStartNanos) - (connectEndNanos - connectStartNanos)) / 1000000;
                // rtt is fixed at 10000 ms for these failures, so they count as very slow samples.
                HttpRttReport report = new HttpRttReport(10000, len, waiting);
                report.statusCode = respCode;
                IkNetQualityEvaluator.getInstance().updateRttReport(report);
            }
        } catch (Exception ignored) {
        }

        NetQualityReport evaluateReport = IkNetQualityEvaluator.getInstance().getNetQuality();
        metrics.netStatus = evaluateReport.describeNetQuality();
        metrics.delayScore = String.valueOf(evaluateReport.delayScore);
        metrics.stabilityScore = String.valueOf(evaluateReport.stabilityScore);
        metrics.waitScore = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        logCallEvent("callFailed");

        if (!TextUtils.equals(metrics.reqPath, "/log/upload")) {
            NetworkLogCollector.getInstance().addLog(metrics);
        }

        if (this.metricsListeners != null) {
            for (CallEventListener listener : this.metricsListeners) {
                if (listener == null)
                    return;

                listener.callFailed(call, ioe);
            }
        }
    }

    private String formatMillis(long deltaNanos) {
        try {
            // Converts nanoseconds to milliseconds with three decimals, e.g. 1234567 ns gives
            // "1.235"; Locale.CHINA keeps '.' as the decimal point, and any formatting failure
            // returns "0".
            return String.format(Locale.CHINA, "%.3f", (double) deltaNanos / 1000000.0);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Codes from 1001 up lie outside the HTTP status codes, so respCode can hold either kind.
     * ConnectException, BindException, PortUnreachableException and NoRouteToHostException all
     * extend SocketException, so they must be tested before the general SocketException branch,
     * which gives 1002.
     */
    private void mapExceptionToCode(IOException e) {
        if (e instanceof ConnectException) {
            metrics.respCode = String.valueOf(1010); // ConnectException
        } else if (e instanceof SocketTimeoutException) {
            metrics.respCode = String.valueOf(1003); // SocketTimeoutException
        } else if (e instanceof UnknownHostException) {
            metrics.respCode = String.valueOf(1004); // UnknownHostException
        } else if (e instanceof ProtocolException) {
            metrics.respCode = String.valueOf(1005); // Protocol error
        } else if (e instanceof PortUnreachableException) {
            metrics.respCode = String.valueOf(1006); // Port unreachable
        } else if (e instanceof NoRouteToHostException) {
            metrics.respCode = String.valueOf(1007); // No route to host
        } else if (e instanceof MalformedURLException) {
            metrics.respCode = String.valueOf(1008); // URL is not well formatted
        } else if (e instanceof HttpRetryException) {
            metrics.respCode = String.valueOf(1009);
        } else if (e instanceof BindException) {
            metrics.respCode = String.valueOf(1011); // Bind failed
        } else if (e instanceof SocketException) {
            metrics.respCode = String.valueOf(1002); // 连接发生错误
        } else if (e != null) {
            // 如果信息包含取消字样
            String eMsg = e.getMessage();
            // Other exceptions are matched by case-sensitive message text; a null or empty
            // message, a message matching none of the three, or a null exception leaves respCode
            // unchanged.
            if (!TextUtils.isEmpty(eMsg) && eMsg.contains("Canceled")) {
                metrics.respCode = String.valueOf(1001); // Canceled
            } else if (!TextUtils.isEmpty(eMsg) && eMsg.contains("Invalid Response")) {
                metrics.respCode = String.valueOf(1012); // Invalid Response
            } else if (!TextUtils.isEmpty(eMsg) && eMsg.contains("Permission Denied Response")) {
                metrics.respCode = String.valueOf(1013); // Permission Denied
            }
        }
    }

    /**
     * OkHttp calls create once per Call when this factory is installed on a client, so each call
     * gets its own instance and model.
     */
    public static final EventListener.Factory FACTORY = new EventListener.Factory() {
        // Ids start at 1 and are handed out atomically across threads.
        final AtomicLong nextEventListenerId = new AtomicLong(1L);


        @Override
        public EventListener create(Call call) {
            final long callId = nextEventListenerId.getAndIncrement();

            final ArrayList<CallEventListener> listeners = new ArrayList<>();
            // Null factories and null listeners are skipped, so the list given to the constructor
            // holds no nulls.
            for (CallEventListener.Factory factory : factories) {


                CallEventListener listener = factory == null ? null : factory.createListener(call);
                if (listener != null) {
                    listeners.add(listener);
                }
            }


            return new NetworkQualityEventListener(callId, call.request().url(), System.nanoTime(), listeners);
        }
    };
}
