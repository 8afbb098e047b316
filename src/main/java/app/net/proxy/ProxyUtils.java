/*
 * Reports which JVM proxy settings are present by reading the host and port system properties for
 * ftp, http, https and SOCKS, and joins the names of the configured ones with semicolons.
 */
package app.net.proxy;

import android.text.TextUtils;

import java.util.LinkedList;

/**
 * 代理相关工具类
 */
public class ProxyUtils {

    /**
     * 代理是否已经设置
     */
    private static boolean isProxySet(String hostKey, String portKey) {
        // Both keys must be non-empty; the public helpers always pass fixed, non-empty keys.
        if (TextUtils.isEmpty(hostKey) || TextUtils.isEmpty(portKey)) {
            throw new IllegalArgumentException("参数不允许出现空值");
        }

        try {
            String host = System.getProperty(hostKey);
            String strPort = System.getProperty(portKey);
            // A missing port becomes -1, the value treated as unset, so a host without a port
            // counts as not configured.
            if (strPort == null) {
                strPort = "-1";
            }
            // A port that is not a number makes parseInt throw, and the catch falls through to
            // false.
            int port = Integer.parseInt(strPort);
            return !TextUtils.isEmpty(host) && port != -1;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * ftp代理是否设置了
     */
    public static boolean isFtpProxySet() {
        return isProxySet("ftp.proxyHost", "ftp.proxyPort");
    }

    /**
     * http代理是否设置了
     */
    public static boolean isHttpProxySet() {
        return isProxySet("http.proxyHost", "http.proxyPort");
    }

    /**
     * https代理是否设置了
     */
    public static boolean isHttpsProxySet() {
        return isProxySet("https.proxyHost", "https.proxyPort");
    }

    /**
     * socket代理是否设置了
     */
    public static boolean isSocksProxySet() {
        return isProxySet("socksProxyHost", "socksProxyPort");
    }

    /**
     * 获取设置了的代理
     */
    public static String describeProxies() {
        // For example, with only the http and https properties set the result is "http;https".
        // SOCKS is listed as "socket", and nothing set gives an empty string.
        LinkedList<String> proxies = new LinkedList<>();
        if (isFtpProxySet()) {
            proxies.add("ftp");
        }
        if (isHttpProxySet()) {
            proxies.add("http");
        }
        if (isHttpsProxySet()) {
            proxies.add("https");
        }

        if (isSocksProxySet()) {
            proxies.add("socket");
        }
        if (proxies.isEmpty()) {
            return "";
        }
        return TextUtils.join(";", proxies);
    }
}
