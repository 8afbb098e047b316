/*
 * Reads Android system properties by reflection on android.os.SystemProperties.get, which is
 * looked up once at class load and cached in a static field. isVivoRom uses that cached lookup to
 * test one vendor property. needAskLocationPermissionVivo6 separately reflects into the vendor
 * permission manager, searching its monitored list and then its trusted list for the calling
 * package to decide whether location permission must be requested.
 */
package com.quavatro.ingkee.tracker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/***
 * Rom 版本检测
 */
public class SystemInfoUtils {

    private static final String SYSTEM_VERSION_VIVO = "ro.vivo.os.version";

    /**
     * Null when the lookup failed, in which case getSystemProperty returns null for every key.
     */
    private static final Method getStringPropertyMethod;

    static {
        // Runs once when the class loads, so every later property read reuses this Method without
        // repeating the lookup.
        getStringPropertyMethod = getStringPropertyMethod();
    }

    @SuppressLint("PrivateApi")
    private static Method getStringPropertyMethod() {
        try {
            Class<?> clazz=null;
            try{
                clazz=Class.forName("android.os.SystemProperties");
            }catch (Exception e){
                try{
                    // Fallback tries the same class name through the system class loader; if that
                    // also fails the method returns null instead of throwing.
                    clazz = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
                }catch (Exception exception){
                     exception.printStackTrace();
                     return null;
                }
            }
            // get(String) is static, which is why getSystemProperty invokes it with a null
            // receiver.
            Method getMethod = clazz.getMethod("get", String.class);
            return getMethod;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getSystemProperty(String property) {
        String propertyValue = null;
        if (getStringPropertyMethod == null) {
            return propertyValue;
        }
        try {
            // Any exception from the reflective call is turned into a null result rather than
            // propagated.
            String temp = (String) getStringPropertyMethod.invoke(null, property);
            if (temp != null) {
                temp = temp.trim();
                propertyValue = temp;
            }
        } catch (Exception exception) {
            propertyValue = null;
        }
        return propertyValue;
    }

    /**
     * 判断是否是vivo的rom
     */
    public static boolean isVivoRom(){
        String temp = getSystemProperty(SYSTEM_VERSION_VIVO);
        // isEmpty covers both a null result, such as after a failed lookup, and an empty value, so
        // either one reports a non-vivo ROM.
        if(!TextUtils.isEmpty(temp)){
            return true;
        }
        return false;
    }

    /***
     * analysis packages which must ask vivo android系统6.0对于定位权限有全局控制
     */
    public static boolean needAskLocationPermissionVivo6(Context context) throws Exception {
        // Stays true when the package appears in neither list.
        boolean needAsk = true;
        String packageName = context.getPackageName();
        Class<?> vivoPermManager = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
        Method getInstanceMethod = vivoPermManager.getDeclaredMethod("getVPM", Context.class);
        Object vpmObject = getInstanceMethod.invoke(null, context);
        // Throws instead of falling back to a default, so callers must handle the declared
        // Exception.
        if (null == vpmObject) {
            throw new Exception("can't get VivoPermissionManager");
        }
        /*all monitor apps which will ask user*/
        Method monitorAppListMethod = vivoPermManager.getDeclaredMethod("getMonitorAppList");
        /*all trusted apps which is permitted by user*/
        Method trustedAppListMethod = vivoPermManager.getDeclaredMethod("getTrustedAppList");

        /*NOT public method*/
        monitorAppListMethod.setAccessible(true);
        trustedAppListMethod.setAccessible(true);

        List<?> monitorPermList = (List<?>) monitorAppListMethod.invoke(vpmObject);
        List<?> trustedPermList = (List<?>) trustedAppListMethod.invoke(vpmObject);
        // The monitored list is checked first and a match returns at once, so a package listed in
        // both never reaches the trusted-list check.
        if (null != monitorPermList) {
            for (Object permObj : monitorPermList) {
                if (null != permObj) {
                    Class<?> permInfoClass = Class.forName("com.vivo.services.security.client.VivoPermissionInfo");
                    Field warnResultField = permInfoClass.getDeclaredField("WARNING");
                    warnResultField.setAccessible(true);
                    // WARNING is read through permObj; its value is what the location result is
                    // compared against below.
                    int warnResultValue = (Integer) warnResultField.get(permObj);
                    Class<?> objClass = permObj.getClass();
                    Field pkgNameField = objClass.getDeclaredField("mPackageName");
                    pkgNameField.setAccessible(true);
                    Object pkgName = pkgNameField.get(permObj);

                    if (packageName.equals(pkgName)) {
                        Method getResultMethod = objClass.getDeclaredMethod("getPermissionResult", int.class);
                        getResultMethod.setAccessible(true);
                        /*PERMISSION_LOCATION --> 12*/
                        int permResult = (int) getResultMethod.invoke(permObj, 12);
                        // True only when this package's result equals the WARNING value; any other
                        // result means no request is needed.
                        return permResult == warnResultValue;
                    }
                }
            }
        }
        if (null != trustedPermList) {
            for (Object permObj : trustedPermList) {
                if (null != permObj) {
                    Class<?> objClass = permObj.getClass();
                    Field pkgNameField = objClass.getDeclaredField("mPackageName");
                    pkgNameField.setAccessible(true);
                    Object pkgName = pkgNameField.get(permObj);
                    // A match in the trusted list means the user already permitted the app, so the
                    // answer becomes false.
                    if (packageName.equals(pkgName)) {
                        needAsk = false;
                        break;
                    }
                }
            }
        }
        return needAsk;

    }

}
