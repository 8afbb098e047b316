/*
 * Builds the key-value set of device, network and app attributes that the tracker attaches to each
 * report. It is a single shared instance. init must run first because it stores the Context that
 * the collectors read, and it captures ANDROID_ID, the maker+model string and the OS version.
 * getAtomMap then merges the live TrackerConfig values with freshly queried telephony, network and
 * Wi-Fi values. Network labels come from getNetType, which picks a numeric class, and
 * getNetworkName, which turns that class into a label.
 */
package com.quavatro.ingkee.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;
import com.quavatro.ingkee.tracker.utils.AndroidVersion;
import com.quavatro.ingkee.tracker.utils.SystemInfoUtils;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class TrackerAtomManager {

    private static final TrackerAtomManager sInstance = new TrackerAtomManager();

    private TrackerAtomManager() {
    }

    public static TrackerAtomManager getInstance() {
        return sInstance;
    }

    /**
     * Set only in init, so it stays empty in every map built before init runs.
     */
    private String aid = "";

    private String cv = "";

    private String lc = "";

    private String uid = "";

    private String source_info = "";//来源

    private String ua = "";

    private String devi = "";

    private String imsi = "";

    private String imei = "";

    private String icc = "";

    private String conn = "";

    private String osversion = "";

    private String mtid = "";

    private String mtxid = "";

    private String cc = "";

    private String smid = "";

    private String oaid = "";

    private String logid = "";

    private String ndid = "";

    private Context mContext;

    /**
     * 上报采集项的编号
     */
    private int seq = 0;

    /**
     * Fields copied from the config here are a snapshot; getCv and getUid return them even if the
     * config changes later.
     */
    public void init(Context context) {
        TrackerLogger.i("TrackerAtomManager init");
        mContext = context;

        aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        TrackerConfig config = Trackers.getInstance().getTrackerConfig();
        if (config != null) {
            this.cv = config.getCv();
            this.lc = config.getLc();
            this.uid = config.getUid();
            this.smid = config.getSmid();
            this.devi = config.getDevi();
            this.oaid = config.getOaid();
            this.ndid = config.getNdid();
        } else {
            this.cv = "";
            this.lc = "";
            this.uid = "";
            this.smid = "";
            this.devi = "";
            this.oaid = "";
            this.ndid = "";
        }

        this.source_info = config != null ? config.getSourceInfo() : "";
        // Spaces are stripped, so a maker "Google" with model "Pixel 4" becomes "GooglePixel4".
        this.ua = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");

        this.imsi = genImsi();
        this.imei = genImei();
        this.icc = genIccid();
        this.conn = getNetWorkName();
        this.osversion = "android_" + Integer.toString(Build.VERSION.SDK_INT);

        this.mtid = getWifiMtid();
        this.mtxid = getWifiMtxid();
    }

    /**
     * Synchronized so that concurrent callers each get a distinct seq value. Config values are
     * re-read on every call rather than taken from the init snapshot. Telephony, network and Wi-Fi
     * values are also queried again on each call.
     */
    public synchronized LinkedHashMap<String, String> getAtomMap() {
        LinkedHashMap<String, String> atomsMap = new LinkedHashMap<>();

        TrackerConfig config = Trackers.getInstance().getTrackerConfig();
        if (config != null) {
            atomsMap.put("cv", config.getCv());
            atomsMap.put("lc", config.getLc());
            atomsMap.put("uid", config.getUid());
            atomsMap.put("cc", config.getCC());
            atomsMap.put("evid", config.getDevi());
            atomsMap.put("smid", config.getSmid());
            atomsMap.put("oaid", config.getOaid());
            atomsMap.put("ndid", config.getNdid());
        } else {
            atomsMap.put("cv", "");
            atomsMap.put("lc", "");
            atomsMap.put("uid", "");
            atomsMap.put("cc", "");
            atomsMap.put("evid", "");
            atomsMap.put("smid", "");
            atomsMap.put("oaid", "");
            atomsMap.put("ndid", "");
        }

        // A null config yields empty strings rather than missing keys, so the key set stays the
        // same either way.
        atomsMap.put("source_info", config != null ? config.getSourceInfo() : "");
        atomsMap.put("logid", (config != null) ? config.getLogId() : "");
        atomsMap.put("aid", this.aid);
        atomsMap.put("ua", this.ua);
        // Each identifier is reversed and then hex-encoded from its bytes; for example "12345" is
        // reversed to "54321" before encoding. An empty or unavailable value stays "".
        atomsMap.put("msid", this.toHexString(this.reverse(genImsi())));
        atomsMap.put("meid", this.toHexString(this.reverse(genImei())));
        atomsMap.put("icc", this.genIccid());
        atomsMap.put("conn", this.getNetWorkName());
        atomsMap.put("osversion", this.osversion);
        atomsMap.put("mtid", this.getWifiMtid());
        atomsMap.put("mtxid", this.getWifiMtxid());
        // The counter starts at 0 and increases once per built map. It is not persisted, so it
        // restarts at 0 with each process.
        atomsMap.put("seq", String.valueOf(seq++));

        // Extras are added last, so an extra whose key matches a fixed key replaces that value
        // while keeping the fixed key's position in the LinkedHashMap.
        HashMap<String, String> extMap = config != null ? config.getExtras() : null;
        if (extMap != null) {
            // Locks the config's extras map during the copy, so a writer that locks the same map
            // cannot change it mid-copy.
            synchronized (extMap) {
                atomsMap.putAll(extMap);
            }
        }

        return atomsMap;
    }

    public String getCv() {
        return this.cv;
    }

    public String getUid() {
        return this.uid;
    }

    public String getNetWorkName() {
        int netType = getNetType();
        return getNetworkName(netType);
    }

    /**
     * Returns "WIFI", "WAP" when a mobile proxy host is set, the telephony class from
     * mobileNetworkType for mobile without a proxy, or "UNKNOWN" when nothing is connected. Any
     * other connected type name leaves the result null.
     */
    public String getNetWorkType() {
        String strNetworkType = null;

        ConnectivityManager cm = (ConnectivityManager) mContext.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String typeName = networkInfo.getTypeName();

                if (typeName.equalsIgnoreCase("WIFI")) {
                    strNetworkType = "WIFI";
                } else if (typeName.equalsIgnoreCase("MOBILE")) {
                    String proxyHost = android.net.Proxy.getDefaultHost();

                    if (TextUtils.isEmpty(proxyHost)) {
                        strNetworkType = mobileNetworkType();
                    } else {
                        strNetworkType = "WAP";
                    }
                }
            } else
                strNetworkType = "UNKNOWN";

        } else
            strNetworkType = "ConnectivityManager not found";

        return strNetworkType;
    }

    /**
     * Starts at 1 and returns 1 if no active network exists or an exception is caught, such as a
     * null ConnectivityManager. getNetworkName maps 1 to an empty label.
     */
    private int getNetType() {

        int type = 1;
        try {

            ConnectivityManager cm = (ConnectivityManager) mContext.getApplicationContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();

            String subtypeName = null;

            if (info != null) {
                subtypeName = info.getSubtypeName();

                // Every non-mobile link type listed here is treated the same as Wi-Fi (class 6).
                if ((info.getType() == ConnectivityManager.TYPE_WIFI)
                        || info.getType() == ConnectivityManager.TYPE_BLUETOOTH
                        || info.getType() == ConnectivityManager.TYPE_DUMMY
                        || info.getType() == ConnectivityManager.TYPE_ETHERNET
                        || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    type = 6;
                }
            }

            if (type != 6 && info != null) {
                String strApn = null;
                String defaultHost = "";

                // The APN is read only when AndroidVersion.AT_LEAST_17 is set. Otherwise strApn
                // stays null, and a mobile network stays at class 1.
                if (AndroidVersion.AT_LEAST_17) {
                    strApn = info.getExtraInfo();
                    defaultHost = Proxy.getDefaultHost();
                }

                if (strApn != null) {
                    // The proxy-host check runs before any APN name test, so a matching proxy
                    // forces class 2 whatever the APN is.
                    if (!TextUtils.isEmpty(defaultHost) && defaultHost.trim().contains("10.0.0.172")) {
                        // CMWAP proxy
                        type = 2;
                    } else if ("cmnet".equalsIgnoreCase(strApn)
                            || "3gnet".equalsIgnoreCase(strApn)
                            || "uninet".equalsIgnoreCase(strApn)
                            || "#777".equalsIgnoreCase(strApn)
                            || "ctnet".equalsIgnoreCase(strApn)
                            || "internet".equalsIgnoreCase(strApn)
                            || "wap.tim.it".equalsIgnoreCase(strApn)) {
                        type = 5;
                    } else if ("ctwap".equalsIgnoreCase(strApn)) {
                        // CTWAP
                        type = 3;
                    } else if ("cmwap".equalsIgnoreCase(strApn)
                            || "3gwap".equalsIgnoreCase(strApn)
                            || "uniwap".equalsIgnoreCase(strApn)
                            || (strApn != null && strApn.toLowerCase().indexOf("wap") != -1)) {
                        // CMWAP
                        type = 2;
                    } else {
                        type = 5;
                    }
                }
            }

            // Refines class 5 using the subtype name. "CDMA - EvDo rev. A" contains both cdma and
            // evdo, so it stays 5. "CDMA - 1xRTT" becomes 4, and so does any name containing gprs
            // or edge.
            if (type == 5 && subtypeName != null) {
                if (subtypeName.toLowerCase().indexOf("cdma") != -1) {
                    if (subtypeName.toLowerCase().indexOf("evdo") != -1) {
                        type = 5;
                    } else {
                        type = 4;
                    }
                } else if (subtypeName.toLowerCase().indexOf("gprs") != -1
                        || subtypeName.toLowerCase().indexOf("edge") != -1) {
                    type = 4;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return type;
    }

    private String getNetworkName(int netType) {

        String network = "";
        String networkType = "";

        switch (netType) {
            case 2:
                network = "Cmwap";
                break;
            case 4:
                // 2g
                network = "GPRS";
                break;
            // Class 5 is labelled "3G" unless getNetWorkType reports "4G". That happens only for a
            // mobile link with no proxy whose telephony type falls into the default branch of
            // mobileNetworkType.
            case 5:
                // 3g
                network = "3G";

                networkType = getNetWorkType();

                if ("4G".equalsIgnoreCase(networkType)) {
                    network = "4G";
                }

                break;
            case 3:
                network = "ctwap";
                break;
            case 6:
            case 7:
                // wifi
                network = "wifi";
                break;
        }

        return network;
    }

    /**
     * getWifiMtid and getWifiMtxid each call getWifiState on their own, so building one map
     * queries Wi-Fi twice.
     */
    private String getWifiMtid() {
        String[] wifiInfo = getWifiState();
        if (wifiInfo != null && wifiInfo.length >= 2) {
            return wifiInfo[0];
        } else {
            return "";
        }
    }

    private String getWifiMtxid() {
        String[] wifiInfo = getWifiState();
        if (wifiInfo != null && wifiInfo.length >= 2) {
            return wifiInfo[1];
        } else {
            return "";
        }
    }

    /**
     * Returns a pair of SSID-derived and BSSID-derived strings. Both stay empty when there is no
     * context, when the Vivo permission check blocks, or when any error is thrown.
     */
    private String[] getWifiState() {
        String[] info = {"", ""};
        if (mContext == null) {
            return info;
        }

        // On Vivo ROMs at API 22 or 23, Wi-Fi is read only when the helper reports that no
        // location permission prompt is needed. If that check throws, the empty pair is returned.
        if (SystemInfoUtils.isVivoRom()
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
            boolean needAsk = true;
            try {
                needAsk = SystemInfoUtils.needAskLocationPermissionVivo6(mContext);
            } catch (Exception ex) {
                ex.printStackTrace();
                return info;
            }

            if (needAsk) {
                return info;
            }
        }

        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);

            if (null != wifiManager) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String mtid = wifiInfo.getSSID();
                    String mtxid = wifiInfo.getBSSID();

                    // The SSID is never stored raw; it is passed through TrackerMd5Utils.encode.
                    mtid = TextUtils.isEmpty(mtid) ? "" : TrackerMd5Utils.encode(mtid.getBytes());
                    // The BSSID "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A non-empty BSSID with
                    // no colon yields "".
                    mtxid = TextUtils.isEmpty(mtxid) ? "" : mtxid.contains(":") ? mtxid.replaceAll(":", "") : "";

                    info[0] = mtid;
                    info[1] = mtxid;
                }
            }
        } catch (Throwable e) {
            // wifi info is optional, fall back to empty values
        }

        return info;
    }

    @SuppressWarnings("deprecation")
    private String mobileNetworkType() {
        String networkType = null;
        TelephonyManager tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            try {
                // If the platform refuses with a SecurityException, type keeps its UNKNOWN value
                // and the method returns "UNKNOWN".
                type = tm.getNetworkType();
            } catch (SecurityException e) {
                // Recent platforms need READ_PHONE_STATE here; without it the type stays unknown.
            }
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    // "2G" EDGE ~ 240 Kbps.
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    networkType = "UNKNOWN";
                    break;
                // Any code not listed above, including LTE and newer codes, is reported as "4G".
                default:
                    // LTE and any newer type
                    networkType = "4G";
                    break;
            }
        } else {
            networkType = "TM==null";
        }

        return networkType;
    }

    /**
     * genImsi, genImei and genIccid follow the same pattern. They return "" on Android Q and
     * later, "" without READ_PHONE_STATE, and "" if the TelephonyManager call throws.
     */
    private String genImsi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TrackerLogger.e("can not get imsi, when android version >= Q");
            return "";
        }

        int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.e("can not get imsi, no read phone state permission");
            return "";
        }

        String imsi = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);

            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            TrackerLogger.e("getSubscriberId failed");
        }

        return imsi;
    }

    private String genImei() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TrackerLogger.e("can not get imei, when android version >= Q");
            return "";
        }

        int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.e("can not get imei, no read phone state permission");
            return "";
        }

        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);

            imei = tm.getDeviceId();

        } catch (Exception e) {
            TrackerLogger.e("getDeviceId failed");
        }

        return imei;
    }

    private String genIccid() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TrackerLogger.e("can not get icc, when android version >= Q");
            return "";
        }

        int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.e("can not get icc, no read phone state permission");
            return "";
        }

        String iccid = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);

            iccid = tm.getSimSerialNumber();

        } catch (Exception e) {
            TrackerLogger.e("getSimSerialNumber failed");
        }

        return iccid;
    }

    /**
     * Returns "" for null or empty input, so the hex step that follows also produces "".
     */
    private String reverse(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuilder builder = new StringBuilder(str);
        builder.reverse();

        return builder.toString();
    }

    /**
     * Encodes the string's bytes in the platform default charset, through
     * TrackerMd5Utils.bytesToHexString.
     */
    private String toHexString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return TrackerMd5Utils.bytesToHexString(str.getBytes());
    }
}
