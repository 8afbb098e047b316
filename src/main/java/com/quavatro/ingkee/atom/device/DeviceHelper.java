/*
 * Answers device and app questions for the SDK: whether the host app is debuggable, whether the
 * device exposes the vivo OS version property, and a vivo-specific permission state read through
 * reflection. A hidden system-property getter is looked up once when the class loads and reused by
 * every property read. If that lookup fails, property reads return null and isVivo reports false.
 * checkVivoPermission calls isVivo first, so on other devices it returns false without touching
 * any vendor class.
 */
package com.quavatro.ingkee.atom.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceHelper {
    /**
     * Set during static initialization and null when the lookup fails, which getSystemProperty
     * treats as having no value.
     */
    private static final Method propertyGetter = findPropertyGetter();

    @SuppressLint("PrivateApi")
    private static Method findPropertyGetter() {
        Class<?> cls;
        try {
            cls = Class.forName("android.os.SystemProperties");
        } catch (Exception e) {
            try {
                cls = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }

        try {
            return cls.getMethod("get", String.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns false when AtomManager has no context yet or the application info is missing, so a
     * call made before the SDK context is set reports a non-debuggable app.
     */
    public static boolean isDebuggable() {
        boolean result = false;
        Context context = AtomManager.getInstance().getContext();
        if (context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null) {
                result = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        }
        return result;
    }

    public static boolean isVivo(){
        String version = getSystemProperty("ro.vivo.os.version");
        return !TextUtils.isEmpty(version);
    }

    /**
     * Returns the trimmed value, or null when the getter is unavailable, the call throws (the
     * exception is swallowed), or the property yields null.
     */
    private static String getSystemProperty(String key) {
        String value = null;
        if (propertyGetter != null) {
            try {
                value = (String) propertyGetter.invoke(null, key);
                if (value != null) {
                    value = value.trim();
                }
            } catch (Exception ex) {
            }
        }
        return value;
    }

    /**
     * Runs only on vivo devices at API 22 or 23 and returns false everywhere else. Reflection
     * failures, such as a missing vendor class, method or field, propagate to the caller, and a
     * null permission manager is turned into an explicit exception.
     */
    public static boolean checkVivoPermission(Context context) throws Exception {
        if(isVivo() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)){
            final String pkgName = context.getPackageName();
            Class<?> vpmCls = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
            Method getVPM = vpmCls.getDeclaredMethod("getVPM", Context.class);
            Object vpm = getVPM.invoke(null, context);
            if (vpm == null) {
                throw new Exception("can't get VivoPermissionManager");
            }
           Method getMonitorAppList= vpmCls.getDeclaredMethod("getMonitorAppList");
            Method getTrustedAppList = vpmCls.getDeclaredMethod("getTrustedAppList");
            getMonitorAppList.setAccessible(true);
            getTrustedAppList.setAccessible(true);

            List<?> monitorAppList = (List<?>)getMonitorAppList.invoke(vpm);
            List<?> trustedAppList = (List<?>)getTrustedAppList.invoke(vpm);
            if (monitorAppList != null) {
                // The first monitored entry whose mPackageName matches this package decides the
                // result, so later entries and the trusted list are never consulted for it.
                for (Object info : monitorAppList)
                {
                    if(info == null){
                        continue;
                    }
                    Class<?> permissionInfoClass = Class.forName("com.vivo.services.security.client.VivoPermissionInfo");
                    Field warning = permissionInfoClass.getDeclaredField("WARNING");
                    warning.setAccessible(true);

                    // WARNING is read through the named VivoPermissionInfo class, while
                    // mPackageName and getPermissionResult are looked up on the entry's runtime
                    // class.
                    int warningInt = (Integer)warning.get(info);

                    Class<?> clz = info.getClass();
                    Field mPackageName = clz.getDeclaredField("mPackageName");
                    mPackageName.setAccessible(true);
                    Object name = mPackageName.get(info);
                    if(pkgName.equals(name)){
                        Method getPermissionResult = clz.getDeclaredMethod("getPermissionResult",int.class);
                        getPermissionResult.setAccessible(true);
                        // permission type 12 is queried; granted state is reported as WARNING
                        int status = (Integer)getPermissionResult.invoke(info,12);
                        return status == warningInt;

                    }
                }
            }

            // Reached only when no monitored entry matched. A match in the trusted list returns
            // false, and a package on neither list returns true.
            if (trustedAppList != null) {
                for (Object info : trustedAppList) {
                    if (info != null) {
                        Class<?> clz = info.getClass();
                        Field mPackageName = clz.getDeclaredField("mPackageName");
                        mPackageName.setAccessible(true);
                        Object name = mPackageName.get(info);
                        if (pkgName.equals(name)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }


}
