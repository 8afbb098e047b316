/*
 * Checks the AtomModel that AtomManager builds as the app starts, and how AtomModel chooses
 * between placeholder ids and real device ids. The first test waits for the ids to arrive, asks
 * the Main class for them again, and compares them and the manifest-derived values with the atom
 * map. The second sets the model's fields by hand. The third writes malformed ik_appid values into
 * the manifest metadata and expects AppIdMeta.obtainFrom to throw.
 */
package com.quavatro.ingkee.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.quavatro.ingkee.atom.meta.AppIdMeta;

import cn.shuzilm.core.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AtomManagerTest {

    /** After the app's SdkInitializer stages the atom carries manifest values, locale and device ids. */
    @Test
    public void atomCarriesManifestLocaleAndDeviceIds() throws InterruptedException {
        AtomModel model = AtomManager.getInstance().getAtomModel();
        // Polls for up to 10 s, timed with nanoTime, until smid is valid and oaid is non-empty.
        long end = System.nanoTime() + 10_000_000_000L;
        while ((!AtomManager.isValidId(model.getSmid()) || model.getOaid().isEmpty()) && System.nanoTime() < end) {
            Thread.sleep(20); // the shuzilm timers answer on their own threads
        }
        Context atomContext = AtomManager.getInstance().getContext();
        String[] ids = new String[2];
        // The lambdas write into a captured array because they cannot assign locals; the asserts
        // read ids right after these calls, so they rely on the callbacks having run by then.
        Main.getQueryID(atomContext, "", "", 1, id -> ids[0] = id);
        Main.getOpenAnmsID(atomContext, id -> ids[1] = id);

        Map<String, String> map = model.getAtomMap();
        assertEquals("d2lmaWFpZDpXQQ==", model.getAppId());
        assertEquals("WA100_Android", map.get("cv"));
        assertEquals("wifiaid-token", map.get("ik_token"));
        assertEquals("GF10000", map.get("cc"));
        assertEquals("US", map.get("country"));
        assertEquals("en", map.get("language"));
        assertEquals(ids[0], map.get("smid"));
        assertEquals(ids[1], map.get("oaid"));
        assertTrue(AtomManager.isValidId(ids[0]));
    }

    /** The "0" placeholder seeded by attach gives way to the SDK's id; a real id set directly wins. */
    @Test
    public void smidAndOaidPreferRealIdOverPlaceholder() {
        AtomModel model = new AtomModel();
        model.smid = "0";
        model.oaid = "000";
        // With only placeholder values set, getSmid returns empty; the legacy fields are used
        // next, and a non-placeholder smid then takes precedence over them, in the atom map as
        // well.
        assertEquals("", model.getSmid());
        model.smidLegacy = "abc";
        model.oaidLegacy = "def";
        assertEquals("abc", model.getSmid());
        assertEquals("def", model.getOaid());
        model.smid = "ABC1";
        assertEquals("ABC1", model.getSmid());
        assertEquals("ABC1", model.getAtomMap().get("smid"));
    }

    /** ik_appid must decode to ASCII "appName:cvPrefix". */
    @Test
    public void invalidAppIdIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        for (String appId : new String[]{"", "d2lmaWFpZA==" /* "wifiaid" */, "d2lmacOpOldB" /* "wifié:WA" */}) {
            // Each value overwrites ik_appid in the shadow package info before obtainFrom reads
            // it, and each one must be refused with IllegalArgumentException.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("ik_appid", appId);
            try {
                AppIdMeta.obtainFrom(app);
                fail("accepted ik_appid " + appId);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
