/*
 * Assembles the SDK's identity record from manifest meta-data and APK channel data. build reads
 * the app-id record first, then the channel entry, then ik_version and ik_token. It validates the
 * version and then the token before constructing the record, so failures surface as
 * IllegalArgumentException in that order.
 */
package com.quavatro.ingkee.atom.meta;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.device.MetaDataReader;

public class AtomMeta {


    public String appToken = "";
    public String appId = "";
    public String appName = "";
    public String cv = "";
    public String cc = "GF10000";
    public String lc = "3000000000000000";

    /**
     * Package-private, and build passes a value for every field, so build's results never keep the
     * defaults above.
     */
    AtomMeta(String appId, String appName, String cv, String cc, String lc, String appToken) {
        this.appId = appId;
        this.appName = appName;
        this.cv = cv;
        this.cc = cc;
        this.lc = lc;
        this.appToken = appToken;
    }

    public static AtomMeta build(Context context) {
        AppIdMeta appIdMeta = AppIdMeta.obtainFrom(context);
        ChannelInfo channelInfo = ChannelInfo.load(context);
        String cvNumber = MetaDataReader.read(context, "ik_version");
        String appToken = MetaDataReader.read(context, "ik_token");
        // The version is trimmed, and a missing one becomes empty so that checkCvVersion rejects
        // it. The token is passed on untrimmed, and a null or empty token fails checkAppToken.
        if (null == cvNumber) {
            cvNumber = "";
        } else {
            cvNumber = cvNumber.trim();
        }
        checkCvVersion(cvNumber);
        checkAppToken(appToken);
        // cv joins the prefix, the version and a fixed suffix. For example, prefix "MA" with
        // ik_version "1.2.0" gives "MA1.2.0_Android".
        return new AtomMeta(
                appIdMeta.appId,
                appIdMeta.appName,
                appIdMeta.cvPrefix + cvNumber + "_Android",
                channelInfo.cc,
                channelInfo.lc,
                appToken
        );
    }

    private static void checkCvVersion(String cvNumber) {
        if (TextUtils.isEmpty(cvNumber)) {
            throw new IllegalArgumentException("CV版号不能设置为空: 请参照FAQ文档排查 " +
                    "https://code.example/sdk/FAQ.md ");
        }
    }

    @Override
    public String toString() {
        return "AtomMeta{" +
                "appToken='" + appToken + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", cv='" + cv + '\'' +
                ", cc='" + cc + '\'' +
                ", lc='" + lc + '\'' +
                '}';
    }

    private static void checkAppToken(String token) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("appToken不能设置为空: 请参照FAQ文档排查 " +
                    "https://code.example/sdk/FAQ.md ");
        }

    }
}
