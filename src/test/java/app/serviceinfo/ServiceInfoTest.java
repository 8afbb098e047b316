package app.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.common.core.config.remote.UrlConfig;

import app.serviceinfo.poll.Pollable;
import app.serviceinfo.poll.Poller;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.HttpStandIn;
import standin.TcpStandIn;

/**
 * SdkInitializer (and with it the poller) starts once per JVM, with the first test's application,
 * so the poll test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceInfoTest {
    private static final String BASE = "http://127.0.0.1:18480";
    private static final String ASSET_MD5 = "a3efb5623f5f2f9e91d50e69b8972ef2";
    /**
     * Used both as the preferences file name and as the key checked inside it.
     */
    private static final String CACHE_KEY = "service_info_cache_127_0_0_1";

    /** Asset map at start, stage 2's poll replaces it, the copy survives a restart, an unchanged md5 keeps it. */
    @Test
    public void a_assetThenPollThenRestart() throws Exception {
        Context context = ServiceInfoManager.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE);
        // the server is down: the asset serves the links and the poller keeps retrying
        assertEquals(BASE + "/h5/privacy.html", UrlConfig.INSTANCE.getUrl("WIFIAID_H5_PRIVACY"));
        assertFalse(prefs.contains(CACHE_KEY));

        // The poller is already retrying, so it reaches this server within the await below.
        HttpStandIn http = new HttpStandIn(new TcpStandIn());
        http.start();
        try {
            await(() -> prefs.contains(CACHE_KEY));
            // The first query sent carries the asset's md5.
            assertTrue(infoQueries(http).get(0).contains("md5=" + ASSET_MD5));

            // A new cache on the same base reads back what the poll stored, as it would after a
            // restart.
            ServiceInfoCache restarted = ServiceInfoCache.create(BASE);
            String md5 = restarted.currentMd5();
            // The stored map's md5 differs from the asset's, so the poll replaced it.
            assertNotEquals(ASSET_MD5, md5);
            assertEquals(BASE + "/cdn/speedtest.bin", restarted.getUrl("WIFIAID_CDN_RELEASE_SYMBOLS"));

            CountDownLatch paused = new CountDownLatch(1);
            // fetch reports through the control; the test waits only for pause and ignores update.
            restarted.fetch(new Pollable.Control() {
                @Override
                public void pause() {
                    paused.countDown();
                }

                @Override
                public void update(String reason) {
                }
            });
            assertTrue(paused.await(10, TimeUnit.SECONDS));
            List<String> queries = infoQueries(http);
            // The latest query offers the stored md5, and the map stays the same after it.
            assertTrue(queries.get(queries.size() - 1).contains("md5=" + md5));
            assertEquals(md5, restarted.currentMd5());
            assertEquals(BASE + "/cdn/speedtest.bin", restarted.getUrl("WIFIAID_CDN_RELEASE_SYMBOLS"));
            assertEquals(BASE + "/h5/contact.html", UrlConfig.INSTANCE.getUrl("WIFIAID_H5_CONTACT"));
        } finally {
            // Stopped even when an assertion fails, so later tests find the port free.
            http.stop();
        }
    }

    /** The environment's base URL must be bare: any path, even "/", is refused. */
    @Test
    public void b_urlWithPathIsRefused() {
        assertTrue(ServiceInfoUtils.isValidConfigUrl(BASE));
        assertFalse(ServiceInfoUtils.isValidConfigUrl(BASE + "/"));
        assertFalse(ServiceInfoUtils.isValidConfigUrl(BASE + "/api"));
    }

    /** A paused poller polls again once it is resumed. */
    @Test
    public void d_pausedPollerPollsAgainWhenResumed() throws Exception {
        Poller.PausablePoller poller = new Poller.PausablePoller();
        AtomicInteger polls = new AtomicInteger();
        poller.setRunning(true);
        poller.start(control -> polls.incrementAndGet());
        await(() -> polls.get() > 0);
        int before = polls.get();
        // Off then straight back on: the poll count must rise again after the resume.
        poller.setRunning(false);
        poller.setRunning(true);
        await(() -> polls.get() > before);
    }

    private static List<String> infoQueries(HttpStandIn http) {
        return http.requests().stream().filter(r -> r.path.equals("/api/v2/base/serviceinfo/info"))
                .map(r -> r.query).collect(Collectors.toList());
    }

    /** Polls in real time while the clock moves a second per step (the poller retries every second). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // Moves the main looper's clock a second per step so delayed retries fire. The sleep
            // gives background threads time, and 15 s of real time is the cap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Checked once more, so a timeout fails the test with the condition still false.
        assertTrue(condition.getAsBoolean());
    }
}
