/*
 * Checks how the environment and its base URL are chosen. With nothing saved, the manifest's
 * default environment applies. A value saved in the obmemex_config preferences selects another
 * environment, whose URL is then read from the application meta-data.
 */
package com.quavatro.ingkee.obmemex.environment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import obmemex.ObmeMexManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IKEnvironmentManagerTest {

    /** The app's start picks the manifest's default environment and its base URL. */
    @Test
    public void environmentUrlComesFromMetaData() {
        assertEquals(IKEnvironment.Production, IKEnvironmentManager.getInstance().getCurrentEnv());
        assertEquals("http://127.0.0.1:18480", ObmeMexManager.getEnvironmentValue());
    }

    /** A choice saved in obmemex_config wins over obmemex_default. */
    @Test
    public void savedChoiceWins() {
        Application app = RuntimeEnvironment.getApplication();
        // Adds the QA URL to the package's application meta-data through the shadow package
        // manager, which is where the test expects the store to find it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("obmemex_qa", "http://127.0.0.1:18482");
        // commit writes synchronously, so the saved choice is in place before the load below reads
        // it.
        app.getSharedPreferences("obmemex_config", Context.MODE_PRIVATE).edit().putString("current_env", "qa").commit();

        EnvironmentStore store = EnvironmentStore.load(app);
        assertEquals(IKEnvironment.QA, store.getCurrentEnv());
        assertEquals("http://127.0.0.1:18482", store.getServiceUrl());
    }
}
