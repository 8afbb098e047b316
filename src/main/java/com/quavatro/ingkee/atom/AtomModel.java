package com.quavatro.ingkee.atom;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App and device parameters collected by AtomManager, sent as request parameters and as the
 * login payload.
 */
public class AtomModel {
    String cc;
    String cv;
    String lc;
    String token;
    String appId;
    String secret;
    String network;
    String smid;
    String smidLegacy;
    String oaid;
    String oaidLegacy;
    String ssid;
    String mac;
    String imsi;
    String bssid;
    String adId;
    String simId;
    String bundleId;
    String channel;
    String androidId;
    String userAgent;
    String osVersion;
    String manufacturer;
    String deviceImsi;
    String deviceImei;
    String deviceIccId;
    String networkType;
    String wifiSsid;
    String wifiBssid;
    String country;
    String language;
    String[] extras;
    final Map<String, String> extraMap = new HashMap<>();

    /**
     * Every getter and map entry goes through this, so nothing is ever null. JSON output then
     * holds "" rather than a missing key.
     */
    private static String value(String s) {
        return s != null ? s : "";
    }

    /**
     * smid and oaid hold the "0" placeholder seeded by attach until a real id is set; the id from
     * the device-id SDK arrives in the legacy field, which wins over a placeholder.
     */
    private static String pickId(String id, String legacyId) {
        return AtomManager.isValidId(id) ? id : value(legacyId);
    }

    public String getSmid() {
        return pickId(smid, smidLegacy);
    }

    public String getOaid() {
        return pickId(oaid, oaidLegacy);
    }

    public String getCc() {
        return value(cc);
    }

    public String getCv() {
        return value(cv);
    }

    public String getLc() {
        return value(lc);
    }

    public String getAppId() {
        return value(appId);
    }

    public String getDevi() {
        return value(deviceImei);
    }

    public String getLogId() {
        return value(extraMap.get("logid"));
    }

    public String getNdid() {
        return value(extraMap.get("ndid"));
    }

    public String getUid() {
        return value(extraMap.get("uid"));
    }

    /**
     * The source given to AtomBuilder.setExtras.
     */
    public String getSourceInfo() {
        // Only the first element is read. A non-null empty array throws
        // ArrayIndexOutOfBoundsException.
        return extras != null ? value(extras[0]) : "";
    }

    /**
     * A fresh mutable map on every call, so callers may add their own entries.
     */
    public Map<String, String> getAtomMap() {
        // LinkedHashMap keeps the fixed keys in insertion order when iterated.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("cv", getCv());
        map.put("lc", getLc());
        map.put("cc", getCc());
        map.put("ua", value(userAgent));
        map.put("aid", value(androidId));
        map.put("devi", getDevi());
        map.put("imsi", value(deviceImsi));
        map.put("icc", value(deviceIccId));
        map.put("conn", value(networkType));
        map.put("osversion", value(osVersion));
        map.put("smid", getSmid());
        map.put("oaid", getOaid());
        map.put("mtid", value(wifiSsid));
        map.put("mtxid", value(wifiBssid));
        map.put("country", value(country));
        map.put("language", value(language));
        map.put("ik_token", value(token));
        // Extras go in last, so an extra with the same name as a fixed key replaces it. For
        // example, an extra "cv" wins over getCv().
        map.putAll(extraMap);
        return map;
    }

    public Map<String, String> getParams() {
        // getParams and getWifiInfo both return the same full map as getAtomMap.
        return getAtomMap();
    }

    public Map<String, String> getWifiInfo() {
        return getAtomMap();
    }

    public AtomModel getAtomInfo() {
        // Returns this instance, not a copy, so later changes to it show through.
        return this;
    }

    public JSONObject toJson() {
        return new JSONObject(getAtomMap());
    }
}
