/*
 * Turns the ik_appid manifest meta-data into an app name and a cv prefix, and rejects unusable
 * values. obtainFrom reads and trims the encoded value, URL-safe Base64-decodes it, splits the
 * text on colons and takes the first two pieces. checkAppIdMeta runs before the object is
 * returned, so an instance from obtainFrom always has a non-empty appId, appName and cvPrefix,
 * with the name and prefix in ASCII only.
 */
package com.quavatro.ingkee.atom.meta;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quavatro.ingkee.atom.device.MetaDataReader;

import java.io.Serializable;

public class AppIdMeta implements Serializable {

    private static final String META_KEY_IK_APP_ID = "ik_appid";
    private static final int INDEX_APP_NAME = 0;
    private static final int INDEX_CV_PREFIX = 1;
    public String appName = "";
    public String cvPrefix = "";
    /**
     * Holds the trimmed encoded ik_appid exactly as read, not the decoded text.
     */
    public String appId = "";

    AppIdMeta(String appName, String cvPrefix, String appId) {
        this.appName = appName;
        this.cvPrefix = cvPrefix;
        this.appId = appId;
    }

    /**
     * The checks run in a fixed order: empty appId, then an empty name or prefix, then non-ASCII
     * characters. Each failure throws IllegalArgumentException, and the last three include the
     * encoded appId in the message.
     */
    private static void checkAppIdMeta(AppIdMeta appIdMeta) {
        if (TextUtils.isEmpty(appIdMeta.appId)) {
            throw new IllegalArgumentException("ik_appid内容不能设置为空: 请参照FAQ文档排查 " +
                    "https://code.example/sdk/FAQ.md");
        }
        if (TextUtils.isEmpty(appIdMeta.appName) || TextUtils.isEmpty(appIdMeta.cvPrefix)) {
            throw new IllegalArgumentException(String.format("ik_appid内容错误: " +
                            "部分反解内容为空(当前ik_appid为: %s), 请参照FAQ文档排查 " +
                            "https://code.example/sdk/FAQ.md",
                    appIdMeta.appId));
        }
        for (int i = appIdMeta.appName.length() - 1; i >= 0; i--) {
            if (isNotAscii(appIdMeta.appName.charAt(i))) {
                throw new IllegalArgumentException(String.format("ik_appid内容错误: " +
                                "反解内容出的appName含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 " +
                                "https://code.example/sdk/FAQ.md",
                        appIdMeta.appId));
            }
        }
        for (int i = appIdMeta.cvPrefix.length() - 1; i >= 0; i--) {
            if (isNotAscii(appIdMeta.cvPrefix.charAt(i))) {
                throw new IllegalArgumentException(String.format("ik_appid内容错误: " +
                                "反解内容出的cv前缀含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 " +
                                "https://code.example/sdk/FAQ.md",
                        appIdMeta.appId));
            }
        }
    }

    public static AppIdMeta obtainFrom(Context context) {
        String encodeId = MetaDataReader.read(context, META_KEY_IK_APP_ID);
        // A missing key becomes an empty string, which decodes to empty text and then fails the
        // empty-appId check.
        if (null == encodeId) {
            encodeId = "";
        } else {
            encodeId = encodeId.trim();
        }
        // decoded form is "appName:cvPrefix"
        String decodeId = new String(Base64.decode(encodeId, Base64.URL_SAFE));
        String appName = "";
        String cvPrefix = "";
        if (!TextUtils.isEmpty(decodeId)) {
            // Pieces past the second are ignored, and fewer than two pieces leave both name and
            // prefix empty, so the check below throws. For the decoded text "MyApp:MA:x", the name
            // is "MyApp" and the prefix is "MA".
            String[] chunks = decodeId.split(":");
            if (chunks.length >= 2) {
                appName = chunks[INDEX_APP_NAME].trim();
                cvPrefix = chunks[INDEX_CV_PREFIX].trim();
            }
        }
        AppIdMeta res = new AppIdMeta(
                appName,
                cvPrefix,
                encodeId
        );
        checkAppIdMeta(res);
        return res;
    }

    @Override
    public String toString() {
        return "AppIdMeta{" +
                "appName='" + appName + '\'' +
                ", cvPrefix='" + cvPrefix + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }

    /**
     * Any set bit above the low seven means a code above 127. For example, 0xE9 & ~0x7F is 0x80,
     * so 'é' counts as non-ASCII.
     */
    private static boolean isNotAscii(int c) {
        return (c & ~0x7f) != 0;
    }
}
