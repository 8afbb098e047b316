/*
 * Reads channel codes from the installed APK itself. load opens the APK at sourceDir as a zip,
 * takes the first entry whose name starts with META-INF/channel_, and parses the rest of that name
 * as adCode;cc;lc. A failure along the way falls back to the default codes from the field
 * initializers: missing application info, an unreadable zip, no matching entry, or fewer than
 * three parts. A parsed entry is validated only in debuggable builds, where an empty code throws.
 */
package com.quavatro.ingkee.atom.meta;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.device.DeviceHelper;
import com.quavatro.ingkee.logger.IKLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ChannelInfo {

    String lc = "3000000000000000";
    String cc = "GF10000";
    /**
     * These defaults apply only through the no-argument constructor, since the three-argument
     * constructor replaces all of them.
     */
    String adCode = "GF10000";

    ChannelInfo(String lc, String cc, String adCode) {
        this.lc = lc;
        this.cc = cc;
        this.adCode = adCode;
    }

    ChannelInfo() {
    }

    static ChannelInfo load(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        if (applicationInfo != null) {
            String dir = applicationInfo.sourceDir;
            IKLog.d("ChannelInfo", String.format("从apk获取版本信息  dir:%s", dir));
            // Only the first matching entry in zip enumeration order is used.
            String[] channels = findChannelEntries(dir, new String[]{"META-INF/channel_"});
            if (channels != null && channels.length > 0) {
                ChannelInfo res = parseChannelInfo(channels[0]);
                if (res != null) {
                    //如果是调试版本, 检查渠道号信息
                    checkChannelInfo(res);
                    return res;
                }
            }
        }

        return new ChannelInfo();
    }

    /**
     * Returns one slot per prefix, holding the first entry name that starts with that prefix, or
     * null when nothing matched. Scanning stops early once every slot is filled. An exception
     * while opening or reading returns null, and the finally block closes the zip whenever it was
     * opened.
     */
    private static String[] findChannelEntries(String apk, String[] prefixes) {
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(apk);
            String[] res = new String[prefixes.length];
            int cnt = 0;
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }
                String entryName = entry.getName();
                for (int i = 0; i < prefixes.length; i++) {
                    // The emptiness check keeps the first match for each prefix, and the break
                    // stops one entry from filling two slots.
                    if (TextUtils.isEmpty(res[i]) && entryName.startsWith(prefixes[i])) {
                        res[i] = entryName;
                        cnt++;
                        break;
                    }
                }
                if (cnt == prefixes.length) {
                    break;
                }
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static ChannelInfo parseChannelInfo(String raw) {
        if (!TextUtils.isEmpty(raw)) {
            // strip the "META-INF/channel_" prefix
            raw = raw.substring(17);
        }
        // A null raw, meaning no matching entry, yields no chunks and so returns null. split drops
        // trailing empty strings, so "a;b;" gives two chunks and returns null, while "a;;c" keeps
        // an empty cc that only isValid rejects. For example, "AD1;CC2;LC3" gives adCode AD1, cc
        // CC2 and lc LC3, and chunks past the third are ignored.
        String[] chunks = raw == null ? new String[0] : raw.split(";");
        if (chunks.length >= 3) {
            String lc = chunks[2];
            String cc = chunks[1];
            String adCode = chunks[0];
            return new ChannelInfo(lc, cc, adCode);
        } else {
            return null;
        }
    }


    /**
     * In non-debuggable builds any parsed entry is accepted, even one with empty codes. In
     * debuggable builds it is logged and must pass isValid.
     */
    private static void checkChannelInfo(ChannelInfo info) {
        if (!DeviceHelper.isDebuggable()) {
            return;
        }
        IKLog.d(
                "ChannelInfo",
                String.format("正在检查的渠道信息 info: %s", info == null ? "null" : info.toString())
        );
        if (!isValid(info)) {
            throw new IllegalArgumentException("Invalid ChannelInfo, check your META-INFO from apk");
        }
    }

    private static boolean isValid(ChannelInfo info) {
        return info != null && !TextUtils.isEmpty(info.lc) && !TextUtils.isEmpty(info.cc) && !TextUtils.isEmpty(info.adCode);
    }

    @Override
    public String toString() {
        return "ChannelInfo{" +
                "lc='" + lc + '\'' +
                ", cc='" + cc + '\'' +
                ", adCode='" + adCode + '\'' +
                '}';
    }
}
