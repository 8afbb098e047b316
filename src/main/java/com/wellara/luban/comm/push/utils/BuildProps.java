/*
 * Reads Android system properties and derives a description of the device's ROM from them.
 * getProperty first calls the hidden SystemProperties.get by reflection. If that yields nothing,
 * it runs getprop in a child process. Each result, empty ones included, is kept in propCache.
 * detectRom probes a fixed list of version properties through getProperty. getRomInfo combines the
 * result with brand and model into a RomInfo that is built once and then reused.
 */
package com.wellara.luban.comm.push.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取系统属性以及厂商ROM信息
 */
public class BuildProps {

    /**
     * Guarded by cacheLock. Once a name is stored, even with a null or empty value, it is returned
     * without a new lookup.
     */
    private static final Map<String, String> propCache = new HashMap<>();

    private static final Object cacheLock = new Object();

    private static Pair<String, String> detectRom() {
        // toMap keeps insertion order, so properties are probed in this order and the first
        // non-empty value picks the ROM. If none is set, the result is ANDROID with V plus the SDK
        // level, such as V29 on API 29.
        Map<String, String> romMap = MapUtils.toMap(
                MapUtils.newPair("ro.build.version.emui", "EMUI"),
                MapUtils.newPair("ro.miui.ui.version.name", "MIUI"),
                MapUtils.newPair("ro.build.version.opporom", "OPPO"),
                MapUtils.newPair("ro.vivo.os.version", "VIVO"));
        for (Map.Entry<String, String> entryRom : romMap.entrySet()) {
            String prop = entryRom.getKey();
            String rom = entryRom.getValue();
            String ver = getProperty(prop);
            if (!TextUtils.isEmpty(ver)) {
                return MapUtils.newPair(rom, ver);
            }
        }
        return MapUtils.newPair("ANDROID", "V" + Build.VERSION.SDK_INT);
    }

    /**
     * 厂商系统
     */
    public static final class RomInfo implements Serializable {
        public final String brand; // 厂商
        public final String model; // 型号
        public final String rom;   // rom系统名称
        public final String version; // rom版本号
        /**
         * Stays 0 until setSupportOpush is called. The constructor always sets support_vivo_intent
         * to 1.
         */
        public int support_opush;
        public int support_vivo_intent;

        public void setSupportOpush(int support_opush) {
            this.support_opush = support_opush;
        }

        private RomInfo(String brand, String model, String rom, String ver) {
            this.brand = brand;
            this.model = model;
            this.rom = rom;
            this.version = ver;
            this.support_vivo_intent = 1;
        }
    }

    /**
     * 缓存的厂商系统信息
     */
    private static volatile RomInfo romInfo = null;

    /**
     * 获取厂商系统信息
     */
    public static RomInfo getRomInfo() {
        // The field is volatile but building is not locked, so concurrent first calls may each
        // build an instance; later calls see whichever instance was written last.
        if (romInfo != null) {
            return romInfo;
        }
        String brand = Build.BRAND;//手机品牌   OPPO
        String model = Build.MODEL; // 型号  oppo r11plus
        Pair<String, String> rom = detectRom();//获取手机系统信息
        String romName = rom.first;
        String romVersion = rom.second;
        romInfo = new RomInfo(brand, model, romName, romVersion);
        return romInfo;
    }

    /**
     * Returns "" on IO or interrupt errors, and null when getprop prints nothing. The stream is
     * read only after waitFor, and the process is destroyed afterwards.
     */
    private static String execGetProp(String propName) {
        Process process = null;
        BufferedReader bufferedReader = null;
        String prop = "";
        try {
            process = Runtime.getRuntime().exec("getprop " + propName);
            process.waitFor();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            prop = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }
        return prop;
    }

    private static String getSystemProperty(String propName) {
        String prop = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            // Any failure, including a missing class or method, is caught as Throwable and leaves
            // the empty default.
            Method method = spClz.getMethod("get", new Class[]{String.class, String.class});
            prop = (String) method.invoke(null, new Object[]{propName, ""});
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return prop;
    }

    public static String getProperty(String propName) {
        // The lock covers only the check and the store, not the lookup. Two threads asking for the
        // same uncached name may both read it, and the later put is kept.
        synchronized (cacheLock) {
            if (propCache.containsKey(propName)) {
                return propCache.get(propName);
            }
        }
        String prop = getSystemProperty(propName);
        if (TextUtils.isEmpty(prop)) {
            // 反射读取不到时，改用getprop命令读取
            prop = execGetProp(propName);
        }
        synchronized (cacheLock) {
            propCache.put(propName, prop);
        }
        return prop;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
