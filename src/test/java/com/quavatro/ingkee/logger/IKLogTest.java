/*
 * Checks the logger end to end under Robolectric. It points IKLog at a directory under the app's
 * files dir with a name prefix, logs one formatted line and flushes. It then reads today's file
 * back and looks for the bracketed tag followed by the formatted message.
 */
package com.quavatro.ingkee.logger;

import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.quavatro.ingkee.logger.config.IKLogConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IKLogTest {

    /** After IKLog.init a logged line lands in <logPath>/<prefix>_yyyyMMdd.xlog. */
    @Test
    public void initWritesLoggedLineToFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric leaves nativeLibraryDir null; a device always has one.
        context.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
        IKLogConfig config = new IKLogConfig();
        config.logPath = new File(context.getFilesDir(), "xlog").getPath();
        config.namePreFix = "wifiaid";

        IKLog.init(context, config, null);
        // The %d format fills in 7, which gives the exact text the assertion below looks for after
        // the tag.
        IKLog.i("Probe", "scanned %d networks", 7);
        // Flushed before the read below so the line is already in the file; close waits until
        // after the check.
        IKLog.flush();

        File file = new File(config.logPath,
                "wifiaid_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".xlog");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("[Probe] scanned 7 networks"));
        IKLog.close();
    }
}
