/*
 * Keeps one process-wide AtomModel of device identifiers, network state and app metadata, and
 * obtains the smid and oaid values through the external Main SDK. attach(Context) must come first:
 * it stores the context, opens the "atom_sp" preferences, fills the static device fields, seeds
 * smid and oaid through a builder and then loads manifest metadata. init() must then be called on
 * the main thread. It fills the telephony ids and network state, registers a connectivity receiver
 * and starts Main. It then either replays smid and oaid from preferences or polls Main for them
 * every 10 seconds, storing each result and notifying the registered AtomListeners. AtomBuilder
 * gathers values that applyBuilder copies into the shared model, skipping any field left null.
 */
package com.quavatro.ingkee.atom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.shuzilm.core.Listener;
import cn.shuzilm.core.Main;

import com.quavatro.ingkee.atom.device.ConfigReader;
import com.quavatro.ingkee.atom.device.DeviceHelper;
import com.quavatro.ingkee.atom.device.Md5Utils;
import com.quavatro.ingkee.atom.device.NetworkTypeHelper;
import com.quavatro.ingkee.atom.device.StringNormalizer;
import com.quavatro.ingkee.atom.meta.AtomMeta;
import com.quavatro.ingkee.logger.IKLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 采集设备信息，并管理smid、oaid的获取。
 */
@SuppressLint("StaticFieldLeak")
public class AtomManager {
    private static final String TAG = "AtomManager";

    /**
     * Created eagerly when the class loads, so every attach, init and builder apply in the process
     * works on this single instance and its one model.
     */
    private static final AtomManager instance = new AtomManager();
    /**
     * Stays null until attach succeeds; init throws and the collectors log and return while it is
     * null. After attach it holds the application context whenever an Activity or Service was
     * passed.
     */
    private Context context;
    /**
     * Copy-on-write, so add and remove can run while the timer callbacks iterate the list to
     * notify, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<AtomListener> listeners;
    /**
     * Mutated in place by the collectors and by applyBuilder; getAtomModel hands out this same
     * object, so callers see later updates.
     */
    private AtomModel atomModel;

    /**
     * Makes init run its body once; it is only touched on the main thread because init enforces
     * that.
     */
    private boolean initialized;
    /**
     * Opened in attach together with context, so init can rely on it being set once its context
     * check passes; it caches "smid" and "oaid" across launches.
     */
    private SharedPreferences prefs;

    private AtomManager() {
        this.atomModel = new AtomModel();
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * 获取Android ID
     */
    private String getAndroidId() {
        // Only called from attach after context is assigned; the value is passed on as the
        // platform returns it, without a null check.
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 厂商,Android设备的厂商(例如:samsung)
     */
    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取ICC ,CCID,UniquelyaccessSIM
     */
    @SuppressLint("MissingPermission")
    private String getIccId() {
        // The same four-step pattern is used by getImei and getImsi: Android 10 and above returns
        // "" without asking, a missing READ_PHONE_STATE grant logs and returns "", a null
        // TelephonyManager returns "", and an exception or null result also ends as "". Callers
        // therefore always get a non-null string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.e(TAG, "can not get icc, no read phone state permission");
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        String value = "";
        try {
            value = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            IKLog.e(TAG, "get ICC Error");
        }
        return value != null ? value : "";
    }

    /**
     * imei（国际移动通讯设备识别码）是手机的身份证，
     */
    @SuppressLint("MissingPermission")
    private String getImei() {
        // Same gating as getIccId; on Android 10+ the result is always "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.e(TAG, "can not get imei, no read phone state permission");
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        String imei = "";
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            IKLog.e(TAG, "get IMEI Error");
        }
        return imei != null ? imei : "";
    }

    /**
     * 获取IMSI国际移动用户识别码
     * 固若IMEI好比是您手机的身份证，那么IMSI就像银行的银行账号，两者的功能类似。国际移动用户识别号码 ( 简称IMSI International Mobile Subscriber Identity) ，存储在SIM卡中，用于在GSM 网和CDMA 网中识别有效用户。IMSI 由移动国家码(3 位,中国为460 )、移动网号( 2 位,中国移动系统CMCC 为00、电信系统CDMA-IS95 为03 )、移动用户识别码(10位)组成。
     */
    @SuppressLint("MissingPermission")
    private String getImsi() {
        // Same gating as getIccId; an exception from getSubscriberId is logged and yields "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.e(TAG, "can not get imsi, no read phone state permission");
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        String subscriberId = "";
        try {
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            IKLog.e(TAG, "get IMSI Error");
        }
        return subscriberId != null ? subscriberId : "";
    }

    public static AtomManager getInstance() {
        return instance;
    }

    /**
     * 系统
     */
    private String getOsVersion() {
        // For example SDK level 29 gives "android_29".
        return "android_" + Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * 用户+设备的信息 xiaomiXiaomi4
     */
    private String getUserAgent() {
        String value = "";
        try {
            // Spaces are removed from the joined string, e.g. manufacturer "Xiaomi" with model "Mi
            // 4" gives "XiaomiMi4"; on an exception the result is "".
            value = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
        } catch (Exception e) {
            IKLog.e(TAG, "getUa Error");
        }
        return value;
    }

    /**
     * 获取wifi信息
     * 0：SSID SSID
     * 1：BSSID
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String[] getWifiInfo() {
        // Index 0 holds the hashed SSID and index 1 the BSSID without colons; every early return
        // hands back this array with both entries "".
        String[] value = {"", ""};
        if (context == null) {
            return value;
        }
        try {
            // When this check returns true, Wi-Fi is not read at all; if the check throws, the
            // result is also the empty pair.
            if (DeviceHelper.checkVivoPermission(context)) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return value;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return value;
            }
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            // The SSID is hashed exactly as the platform returns it, using the default charset
            // bytes, so the raw name is never stored.
            value[0] = !TextUtils.isEmpty(ssid) ? Md5Utils.encode(ssid.getBytes()) : "";
            // For example "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a BSSID with no colon is
            // treated as absent and gives "".
            value[1] = (!TextUtils.isEmpty(bssid) && bssid.contains(":")) ? bssid.replaceAll(":", "") : "";
            return value;
        } catch (Throwable e) {
            e.printStackTrace();
            return value;
        }
    }

    private void registerConnectivityReceiver() {
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Maximum priority puts this receiver first among ordered receivers for the connectivity
        // broadcast; the initialized flag in init keeps this to a single registration.
        netFilter.setPriority(Integer.MAX_VALUE);
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        context.registerReceiver(receiver, netFilter);
    }

    /**
     * 初始化ikatom，入口使用，其他设备id等都是先attach，在重新init
     * 必须在主线程初始化初始化
     */
    public void init() {
        // Precondition: attach must have stored a context, otherwise the preferences and the
        // system services used below do not exist.
        if (context == null) {
            throw new IllegalStateException("ikatom need initialize first!");
        }

        // Compares loopers to enforce the main thread; any other thread fails fast instead of
        // starting the SDK there.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Smid SDK must init in main thread!!");
        }

        if (initialized) {
            return;
        }
        // Set before any work, so a later failure in this method does not allow a retry through
        // init.
        initialized = true;

        IKLog.i(TAG, "initSmidAndOaid");
        // Device ids and network state are filled before Main starts, so the model already carries
        // them when the queries begin.
        fillDeviceIds();
        refreshNetworkState();
        registerConnectivityReceiver();
        // Cached ids from an earlier run decide below whether Main has to be queried at all.
        String smid = prefs.getString("smid", "");
        String oaid = prefs.getString("oaid", "");

        // Main must be initialized with this fixed key before setConfig or any query call below.
        Main.init(context, "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANGNe7scN6UuPmr3RjYOUNB26VPXrbntP2wWaeahMNvx2Sm+d54mZ59I3JA7joGaGy3/fht6qWM7AREiBlhydIcCAwEAAQ==");
        //调试代理
        String smidProxy = ConfigReader.readValue(context, "ik_szlm_proxy");
        if (!TextUtils.isEmpty(smidProxy)) {
            String code = "code=" + Main.setConfig("url", smidProxy);
            IKLog.i(TAG, String.format("shuzilm use proxy: %s, %s", smidProxy, code));
        }
        Main.setConfig("pkglist", "1");
        // Captured once as a final value for the timer task, so a later change to cc does not
        // reach the queries already scheduled.
        final String channel = atomModel.cc != null ? atomModel.cc : "";

        // The two checks differ: a cached smid must pass isValidId, so a blank or all-zero value
        // such as "0000" is fetched again, while any non-empty cached oaid is accepted.
        boolean needRequestSmid = !isValidId(smid);
        boolean needRequestOaid = TextUtils.isEmpty(oaid);

        if (needRequestSmid) {
            // Delay 0 and period 10 000 ms: the first query runs at once and repeats every 10
            // seconds on the Timer thread. Each tick first re-reads the preferences and cancels
            // the timer once a non-empty smid has been stored.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    String smid = prefs.getString("smid", "");
                    if (!TextUtils.isEmpty(smid)) {
                        t.cancel();
                        return;
                    }

                    // Queries with the captured channel, an empty string and 1; the answer arrives
                    // through the Listener callback rather than as a return value.
                    Main.getQueryID(context, channel, "", 1, new Listener() {
                        @Override
                        public void handler(String id) {
                            // A valid id is written to preferences, which is what lets the next
                            // tick stop the timer; it is then stored in the model as smidLegacy
                            // and sent to every listener.
                            if (isValidId(id)) {
                                IKLog.i(TAG, "got smid from szlm sdk: " + id);
                                prefs.edit().putString("smid", id).apply();
                                AtomManager.getInstance().newBuilder().setSmidLegacy(id).apply();

                                if (listeners != null) {
                                    for (AtomListener listener : listeners) {
                                        if (listener != null) {
                                            listener.onSmidAcquired(id);
                                        }
                                    }
                                }

                            } else {
                                // Nothing is stored here, so the next tick queries again.
                                IKLog.i(TAG, "got smid from szlm sdk failed!! " + id);
                            }
                        }
                    });
                }
            }, 0, 10 * 1000);
        } else {
            // Cache path: the model update and listener calls happen right away on the main
            // thread, so only listeners added before init are told here; later ones get the value
            // from addListener.
            IKLog.i(TAG, "got smid from cache: " + smid);
            AtomManager.getInstance().newBuilder().setSmidLegacy(smid).apply();

            if (listeners != null) {
                for (AtomListener listener : listeners) {
                    if (listener != null) {
                        listener.onSmidAcquired(smid);
                    }

                }
            }
        }

        // Same polling scheme as smid, but any non-empty answer is accepted; an empty answer is
        // dropped silently and retried on the next tick.
        if (needRequestOaid) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    String oaid = prefs.getString("oaid", "");
                    if (!TextUtils.isEmpty(oaid)) {
                        t.cancel();
                        return;
                    }

                    Main.getOpenAnmsID(context, new Listener() {
                        @Override
                        public void handler(String s) {
                            if (!TextUtils.isEmpty(s)) {
                                IKLog.i(TAG, "got oaid from szlm sdk: " + s);
                                // Saving to preferences lets the next tick see a non-empty oaid
                                // and cancel the timer.
                                prefs.edit().putString("oaid", s).apply();
                                AtomManager.getInstance().newBuilder().setOaidLegacy(s).apply();

                                if (listeners != null) {
                                    for (AtomListener listener : listeners) {
                                        if (listener != null) {
                                            listener.onOaidAcquired(s);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }, 0, 10 * 1000);
        } else {
            IKLog.i(TAG, "got oaid from cache: " + oaid);
            AtomManager.getInstance().newBuilder().setOaidLegacy(oaid).apply();

            if (listeners != null) {
                for (AtomListener listener : listeners) {
                    if (listener != null) {
                        listener.onOaidAcquired(oaid);
                    }
                }
            }
        }
    }

    /**
     * 补全imsi、imei、iccid等设备标识
     */
    public void fillDeviceIds() {
        // Without attach there is no context for the telephony queries, so the model is left
        // unchanged.
        if (this.context == null) {
            IKLog.e(TAG, "ikatom has not been initialized!");
            return;
        }

        AtomModel atomModel = this.atomModel;
        // Only fields that are still blank are queried, so values already present are kept;
        // calling this again after READ_PHONE_STATE is granted fills the remaining gaps.
        atomModel.deviceImsi = TextUtils.isEmpty(atomModel.deviceImsi) ? getImsi() : this.atomModel.deviceImsi;
        atomModel.deviceImei = TextUtils.isEmpty(atomModel.deviceImei) ? getImei() : atomModel.deviceImei;
        atomModel.deviceIccId = TextUtils.isEmpty(atomModel.deviceIccId) ? getIccId() : atomModel.deviceIccId;
    }

    /**
     * Unlike fillDeviceIds this overwrites networkType, wifiSsid and wifiBssid on every call;
     * these are separate fields from ssid and bssid, which are only set through the builder.
     */
    public void refreshNetworkState() {
        if (this.context == null) {
            IKLog.w(TAG, "ikatom has not been initialized! can't refreshNetworkState");
            return;
        }
        this.atomModel.networkType = NetworkTypeHelper.getNetworkType(this.context);
        String[] wifiInfo = getWifiInfo();
        if (wifiInfo != null && wifiInfo.length >= 2) {
            this.atomModel.wifiSsid = wifiInfo[0];
            this.atomModel.wifiBssid = wifiInfo[1];
        }
    }

    /**
     * 加载manifest做为数据源
     *
     * @param context
     */
    private void loadMetaData(Context context) {
        // Only non-empty manifest values overwrite the model; because attach calls this last,
        // builder values applied later replace them again.
        AtomMeta atomMeta = AtomMeta.build(context);
        if (!TextUtils.isEmpty(atomMeta.appToken)) {
            this.atomModel.token = atomMeta.appToken;
        }
        if (!TextUtils.isEmpty(atomMeta.appId)) {
            this.atomModel.appId = atomMeta.appId;
        }
        if (!TextUtils.isEmpty(atomMeta.cv)) {
            this.atomModel.cv = atomMeta.cv;
        }
        if (!TextUtils.isEmpty(atomMeta.cc)) {
            this.atomModel.cc = atomMeta.cc;
        }
        if (!TextUtils.isEmpty(atomMeta.lc)) {
            this.atomModel.lc = atomMeta.lc;
        }
    }

    /**
     * 获取attach时保存的Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 关联ikatom 到application，将保存当前Android版本软硬件
     *
     * @param context，请传入attachBaseContext中的base context
     */
    public void attach(Context context) {
        // The first successful attach wins; later calls, even with a different context, are
        // ignored with a warning.
        if (this.context != null) {
            IKLog.w(TAG, "you had been initialized ikatom before.");
            return;
        }

        if (context == null) {
            IKLog.e(TAG, "can not get application context or base context!");
            return;
        }
        IKLog.i(TAG, "initAtomWithoutSzlm");

        Context applicationContext = null;
        // An Activity or Service is swapped for its application context so the singleton does not
        // hold a component; any other context is kept as given, as is the original when
        // getApplicationContext returns null.
        if ((context instanceof Activity) || (context instanceof Service)) {
            applicationContext = context.getApplicationContext();
        }
        if (applicationContext != null) {
            context = applicationContext;
        }
        this.context = context;

        // Private preference file that keeps the smid and oaid cache used by init.
        prefs = context.getSharedPreferences("atom_sp", Context.MODE_PRIVATE);

        AtomModel atomModel = this.atomModel;
        atomModel.androidId = getAndroidId();
        atomModel.userAgent = getUserAgent();
        atomModel.osVersion = getOsVersion();
        atomModel.manufacturer = getManufacturer();

        // Seeds smid and oaid with the source value 0 through setSmid and setOaid; these fields
        // differ from smidLegacy and oaidLegacy, which init fills.
        newBuilder().setSmidSource(0).setOaidSource(0).apply();
        loadMetaData(context);
    }

    public AtomModel getAtomModel() {
        return this.atomModel;
    }

    public void removeListener(AtomListener listener) {
        listeners.remove(listener);
    }

    /**
     * Trims first, then needs at least one character other than '0'; null gives false, " 000 "
     * gives false, "00a" gives true. Package-private and static, so it is also usable without the
     * instance.
     */
    static boolean isValidId(String idStr) {
        if (idStr == null) {
            return false;
        }

        String id = idStr.trim();
        int count = id.length();
        if (count <= 0) {
            return false;
        }

        // 设备id 不是全零
        boolean isValidId = false;
        for (int i = 0; i < count; i++) {
            if (id.charAt(i) != '0') {
                isValidId = true;
                break;
            }
        }

        return isValidId;
    }

    /**
     * Each call returns a fresh, empty builder; nothing reaches the model until its apply() is
     * called.
     */
    public AtomBuilder newBuilder() {
        return new AtomBuilder();
    }

    /**
     * Copies only non-null builder fields, so null means "leave unchanged" while an empty string
     * does overwrite. brand goes to lc, region to cv and channelCode to cc. extraMap is merged
     * with putAll, replacing equal keys and keeping others, while every other field is replaced
     * outright.
     */
    private void applyBuilder(AtomBuilder builder) {
        if (builder == null) {
            return;
        }
        if (builder.getBrand() != null) {
            this.atomModel.lc = builder.getBrand();
        }
        if (builder.getRegion() != null) {
            this.atomModel.cv = builder.getRegion();
        }
        if (builder.getChannelCode() != null) {
            this.atomModel.cc = builder.getChannelCode();
        }
        if (builder.getExtras() != null) {
            this.atomModel.extras = builder.getExtras();
        }
        if (builder.getSecret() != null) {
            this.atomModel.secret = builder.getSecret();
        }
        if (builder.getNetwork() != null) {
            this.atomModel.network = builder.getNetwork();
        }
        if (builder.getSmidLegacy() != null) {
            this.atomModel.smidLegacy = builder.getSmidLegacy();
            IKLog.i(TAG, "set smid: " + this.atomModel.smidLegacy);
        }
        if (builder.getSsid() != null) {
            this.atomModel.ssid = builder.getSsid();
        }
        if (builder.getMac() != null) {
            this.atomModel.mac = builder.getMac();
        }
        if (builder.getImsi() != null) {
            this.atomModel.imsi = builder.getImsi();
        }
        if (builder.getBssid() != null) {
            this.atomModel.bssid = builder.getBssid();
        }
        if (builder.getAdId() != null) {
            this.atomModel.adId = builder.getAdId();
        }
        if (builder.getSimId() != null) {
            this.atomModel.simId = builder.getSimId();
        }
        if (builder.getOaidLegacy() != null) {
            this.atomModel.oaidLegacy = builder.getOaidLegacy();
            IKLog.i(TAG, "set oaid: " + this.atomModel.oaidLegacy);
        }
        if (builder.getSmid() != null) {
            this.atomModel.smid = builder.getSmid();
        }
        if (builder.getOaid() != null) {
            this.atomModel.oaid = builder.getOaid();
        }
        if (builder.getBundleId() != null) {
            this.atomModel.bundleId = builder.getBundleId();
        }
        if (builder.getChannel() != null) {
            this.atomModel.channel = builder.getChannel();
        }
        if (builder.getToken() != null) {
            this.atomModel.token = builder.getToken();
            IKLog.i(TAG, "set ik_token");
        }
        if (builder.getCountry() != null) {
            this.atomModel.country = builder.getCountry();
        }
        if (builder.getLanguage() != null) {
            this.atomModel.language = builder.getLanguage();
        }

        if (builder.getExtraMap() != null) {
            this.atomModel.extraMap.putAll(builder.getExtraMap());
        }
    }

    /**
     * Null is ignored. After adding, the listener is immediately told any smid or oaid already in
     * the model, so listeners added after the ids arrived still receive them. Adding the same
     * listener twice gives duplicate notifications.
     */
    public void addListener(AtomListener listener) {
        if (listener != null) {
            listeners.add(listener);
            if (!TextUtils.isEmpty(atomModel.getSmid())) {
                listener.onSmidAcquired(atomModel.getSmid());
            }
            if (!TextUtils.isEmpty(atomModel.getOaid())) {
                listener.onOaidAcquired(atomModel.getOaid());
            }
        }
    }

    /**
     * Called on the main thread for cached ids in init, on the caller's thread from addListener,
     * and otherwise from inside Main's query callbacks.
     */
    public interface AtomListener {
        void onSmidAcquired(String smid);
        void onOaidAcquired(String oaid);
    }

    /**
     * Mutable holder whose setters return this for chaining; fields left unset stay null and are
     * skipped by applyBuilder.
     */
    public static class AtomBuilder {
        private String smid;
        private String smidLegacy;
        private String bundleId;
        private String channel;
        private String oaidLegacy;
        private String oaid;
        private String token;
        private String secret;
        private String brand;
        private String region;
        private String network;
        private String ssid;
        private String mac;
        private String imsi;
        private String bssid;
        private String adId;
        private String simId;
        private String channelCode;
        private String country;
        private String language;
        /**
         * Set only through setExtras, as a pair of source at index 0 and extra at index 1.
         */
        protected String[] extras;
        /**
         * Final and returned by reference from getExtraMap; applyBuilder merges its entries into
         * the model's map.
         */
        private final Map<String, String> extraMap = new HashMap<>();

        public AtomBuilder() {
        }

        public AtomBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        protected String getToken() {
            return token;
        }

        public AtomBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        protected String getCountry() {
            return country;
        }

        public AtomBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        protected String getLanguage() {
            return language;
        }

        public String getSmid() {
            return this.smid;
        }

        protected String getChannelCode() {
            return channelCode;
        }

        protected String getMac() {
            return mac;
        }

        protected String getRegion() {
            return region;
        }

        protected String getSecret() {
            return secret;
        }

        protected Map<String, String> getExtraMap() {
            return this.extraMap;
        }

        protected String getBrand() {
            return brand;
        }

        protected String getBundleId() {
            return bundleId;
        }

        protected String getChannel() {
            return channel;
        }

        protected String getSsid() {
            return ssid;
        }

        protected String getBssid() {
            return bssid;
        }

        public String getOaidLegacy() {
            return oaidLegacy;
        }

        public String getOaid() {
            return this.oaid;
        }

        protected String getSimId() {
            return simId;
        }

        protected String getImsi() {
            return imsi;
        }

        protected String getSmidLegacy() {
            return smidLegacy;
        }

        protected String getAdId() {
            return adId;
        }

        protected String[] getExtras() {
            return extras;
        }

        protected String getNetwork() {
            return network;
        }

        /**
         * Each call replaces any earlier pair with a new two-element array.
         */
        public AtomBuilder setExtras(String source, String extra) {
            extras = new String[2];
            extras[0] = source;
            extras[1] = extra;
            return this;
        }


        /**
         * The value is first normalized and then upper-cased, e.g. a normalized "ab12" is stored
         * as "AB12". An empty result keeps the previous value, null by default, so the model's
         * smid is left alone.
         */
        public AtomBuilder setSmid(String smid) {
            smid = StringNormalizer.normalize(smid);
            if (!TextUtils.isEmpty(smid)) {
                // to upper case
                this.smid = smid.toUpperCase();
            }
            return this;
        }

        public AtomBuilder setBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public AtomBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * Same rule as setSmid: normalized, upper-cased, and ignored when the result is empty.
         */
        public AtomBuilder setOaid(String oaid) {
            oaid = StringNormalizer.normalize(oaid);
            if (!TextUtils.isEmpty(oaid)) {
                // to upper case
                this.oaid = oaid.toUpperCase();
            }
            return this;
        }

        @Deprecated
        public AtomBuilder setOaidLegacy(String oaidLegacy) {
            // Stored as given, with no normalization or case change, and null is accepted; the
            // same holds for setSmidLegacy.
            this.oaidLegacy = oaidLegacy;
            return this;
        }

        @Deprecated
        public AtomBuilder setSmidLegacy(String smidLegacy) {
            this.smidLegacy = smidLegacy;
            return this;
        }


        /**
         * The int is turned into its decimal string and goes through setSmid, so 0 becomes "0"
         * before normalization.
         */
        public AtomBuilder setSmidSource(int id) {
            setSmid(String.valueOf(id));
            return this;
        }

        /**
         * Pushes this builder's non-null fields into the shared singleton model; the builder is
         * not reset, so applying it again writes the same values.
         */
        public void apply() {
            AtomManager.getInstance().applyBuilder(this);
        }

        public AtomBuilder setOaidSource(int id) {
            setOaid(String.valueOf(id));
            return this;
        }
    }

}
