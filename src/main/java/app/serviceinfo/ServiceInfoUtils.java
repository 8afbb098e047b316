/*
 * String helpers for config URLs: building the endpoint, deriving cache names from the host, and
 * validating or comparing URLs.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

class ServiceInfoUtils {

    static String buildServiceInfoUrl(String baseUrl) {
        String serviceInfoUrl;
        if (baseUrl.endsWith("/")) {
            serviceInfoUrl = baseUrl + "api/v2/base/serviceinfo/info";
        } else {
            serviceInfoUrl = baseUrl + "/api/v2/base/serviceinfo/info";
        }
        return serviceInfoUrl;
    }

    /**
     * For a host "a.b" the name is "a_b.json"; a URL with no host gives an empty string.
     */
    static String toCacheFileName(String configUrl) {
        String host = Uri.parse(configUrl).getHost();
        if (host != null) {
            return host.replace(".", "_") + ".json";
        }
        return "";
    }

    /**
     * Same host mangling with a prefix; without a host only the prefix remains.
     */
    static String toCacheKey(String configUrl) {
        String host = Uri.parse(configUrl).getHost();
        if (host != null) {
            host = host.replace(".","_");
        }
        return "service_info_cache_" + (host == null ? "" : host);
    }

    /**
     * 判断当前配置网址是否合法
     */
    static boolean isValidConfigUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        if (!TextUtils.isEmpty(uri.getPath())) {
            return false;
        }

        return !TextUtils.isEmpty(host);
    }

    /**
     * 判断是不是相同的配置网址
     */
    static boolean isSameUrl(String src, String to) {
        return src.equals(to);
    }
}
