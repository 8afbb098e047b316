/*
 * Tests auto-tracking end to end by reading the uploaded logs that TrackersTest's logs and
 * awaitLog return for the class-wide HttpStandIn. Events are triggered through activity
 * lifecycles, ASMTracker.trackViewOnClick, FragmentTracker and AutoTrackManager, and
 * Trackers.setEnable(true) flushes batched events where a test needs them. Logs build up across
 * tests, so the tests after the first count the logs at their start and look only past that index.
 */
package com.quavatro.ingkee.autotrack;

import static com.quavatro.ingkee.tracker.TrackersTest.awaitLog;
import static com.quavatro.ingkee.tracker.TrackersTest.idle;
import static com.quavatro.ingkee.tracker.TrackersTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.fensatia.wifiaid.activity.SplashActivity;
import com.google.gson.JsonObject;
import com.quavatro.ingkee.tracker.Trackers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import standin.HttpStandIn;
import standin.TcpStandIn;

/**
 * Auto-tracking inside the started app. The monitor registers on the Application of the first
 * test only (the SDK starts once per JVM), so the lifecycle test runs first (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoTrackManagerTest {

    private static TcpStandIn tcp;
    private static HttpStandIn http;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The HttpStandIn is built on the TCP one; both live for the whole class and are stopped
        // after the last test, HTTP first.
        tcp = new TcpStandIn();
        tcp.start();
        http = new HttpStandIn(tcp);
        http.start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        http.stop();
        tcp.stop();
    }

    @Test
    public void a_openingAndLeavingAnActivitySendsPageAndAppEvents() {
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        // page and app events are batched: enabling flushes them now
        Trackers.getInstance().setEnable(true);
        assertNotNull(awaitLog(http, "app_end", 10000));

        String splash = SplashActivity.class.getName();
        List<String> events = logs(http).stream()
                .map(log -> log.get("event_id").getAsString() + " " + data(log, "screen_name") + " " + data(log, "last_screen_name"))
                .collect(Collectors.toList());
        // The expected events are matched as an ordered subsequence: each one is searched from
        // just after the previous match, so other events may sit in between but the order must
        // hold. Absent screen names read as empty, which gives the trailing spaces.
        int from = 0;
        for (String expected : List.of("app_start  ", "app_view_screen_in " + splash + " Launcher",
                "app_view_screen_leave " + splash + " ", "app_end  ")) {
            int found = events.subList(from, events.size()).indexOf(expected);
            assertTrue(expected + " in order in " + events, found >= 0);
            from += found + 1;
        }
    }

    @Test
    public void b_clickOnAPressedViewSendsAppClickWithItsXpath() {
        Button button = contentWithButtons(2)[1];
        button.setPressed(true);
        // The button is pressed first because unpressed clicks are dropped; the xpath indexes each
        // view among its parent's children, so Button[1] is the second button.
        ASMTracker.trackViewOnClick(button);

        JsonObject click = awaitLog(http, "app_click", 10000);
        assertNotNull(click);
        String xpath = data(click, "xpath");
        assertTrue(xpath, xpath.startsWith("DecorView[0]/") && xpath.endsWith("/LinearLayout[0]/Button[1]"));
    }

    @Test
    public void c_unpressedClicksAndRepeatsWithin500msAreDropped() {
        int before = logs(http).size();
        Button[] buttons = contentWithButtons(3);
        // Button 0 is never pressed and must be dropped; button 1 is clicked twice at once (the
        // repeat is dropped) and again after 500 ms of looper time (kept); button 2 comes last.
        // This gives the expected counts of 0, 2 and 1.
        ASMTracker.trackViewOnClick(buttons[0]);
        buttons[1].setPressed(true);
        ASMTracker.trackViewOnClick(buttons[1]);
        ASMTracker.trackViewOnClick(buttons[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ASMTracker.trackViewOnClick(buttons[1]);
        buttons[2].setPressed(true);
        ASMTracker.trackViewOnClick(buttons[2]);

        // clicks upload in order, so once the last is in, every earlier one that was kept is too
        long end = System.currentTimeMillis() + 10000;
        // Idles between reads until the Button[2] click has arrived or 10 s have passed.
        while (clicks(before, "Button[2]") == 0 && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(1, clicks(before, "Button[2]"));
        assertEquals(0, clicks(before, "Button[0]"));
        assertEquals(2, clicks(before, "Button[1]"));
    }

    @Test
    public void d_aShownFragmentIsSentAsAScreenInNotAnAppStart() {
        int before = logs(http).size();
        // A bare Fragment resume is enough; its screen_name is "class " followed by the class
        // name.
        FragmentTracker.trackFragmentResume(new Fragment());
        Trackers.getInstance().setEnable(true);
        assertTrue(awaitAfter(before, "app_view_screen_in", "class " + Fragment.class.getName()));
    }

    @Test
    public void e_refreshWithANullConfigKeepsHeartbeatsGoing() {
        int before = logs(http).size();
        // A null config must not stop tracking, since a heartbeat sent after it still has to be
        // uploaded.
        AutoTrackManager.getInstance().refreshAutoTrackConfig(null);
        AutoTrackManager.getInstance().sendHeartBeat();
        Trackers.getInstance().setEnable(true);
        assertTrue(awaitAfter(before, "app_heartbeat", null));
    }

    /** Whether a log of this event (with this screen_name unless null) is uploaded after the first from logs, within 10 s. */
    private static boolean awaitAfter(int from, String eventId, String screenName) {
        // Checks once, then idles and rechecks until 10 s pass, so a log already present returns
        // at once.
        long end = System.currentTimeMillis() + 10000;
        do {
            List<JsonObject> logs = logs(http);
            if (logs.subList(from, logs.size()).stream().anyMatch(log -> log.get("event_id").getAsString().equals(eventId)
                    && (screenName == null || data(log, "screen_name").equals(screenName)))) {
                return true;
            }
            idle();
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static Button[] contentWithButtons(int count) {
        // Each call builds a new Activity whose content is a LinearLayout of count buttons, which
        // gives the xpath endings matched elsewhere.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        Button[] buttons = new Button[count];
        for (int i = 0; i < count; i++) {
            buttons[i] = new Button(activity);
            content.addView(buttons[i]);
        }
        activity.setContentView(content);
        return buttons;
    }

    private static long clicks(int from, String last) {
        List<JsonObject> logs = logs(http);
        // Counts the app_click logs after index from whose xpath ends in the given button under
        // the content LinearLayout.
        return logs.subList(from, logs.size()).stream().filter(log -> log.get("event_id").getAsString().equals("app_click")
                && data(log, "xpath").endsWith("/LinearLayout[0]/" + last)).count();
    }

    private static String data(JsonObject log, String name) {
        JsonObject data = log.getAsJsonObject("data");
        // A missing field reads as an empty string, so an absent screen name compares as empty.
        return data.has(name) ? data.get(name).getAsString() : "";
    }
}
