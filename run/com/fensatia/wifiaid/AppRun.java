/*
 * Under Robolectric, one TcpStandIn and one HttpStandIn bound to it are started once for the class
 * and stopped after all tests. app builds SplashActivity, drains the main looper, then walks the
 * window's view tree and any dialog still showing, printing visible texts and images indented by
 * depth. sdk starts LuBanComm for one user id, polls until its start callback reports code 0, then
 * subscribes, has the TCP server push a message, sends one request and stops. It ends by listing
 * the frames the TCP server recorded.
 */
package com.fensatia.wifiaid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.conn.send.SendRequest;


import com.fensatia.wifiaid.activity.SplashActivity;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.HttpStandIn;
import standin.TcpStandIn;

/**
 * The start command, not a test: `mvn -B test -Dtest=AppRun#app` starts the stand-in servers,
 * lets Robolectric create WifiaidApplication (both SDK stages run in its onCreate), launches
 * SplashActivity and prints what the screen shows. `-Dtest=AppRun#sdk` runs the README's example of
 * the SDK's long-connection calls against the stand-ins and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static TcpStandIn tcp;
    private static HttpStandIn http;

    @BeforeClass
    public static void startServers() throws Exception {
        tcp = new TcpStandIn();
        tcp.start();
        // HttpStandIn is built only after the TCP server has started, and is handed that server.
        http = new HttpStandIn(tcp);
        http.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Stopped in reverse order: first the HTTP server, then the TCP server it was given.
        http.stop();
        tcp.stop();
    }

    @Test
    public void app() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup() drives the activity through resume. Idling the main looper then runs whatever
        // was posted during start-up before the tree is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + splash.getClass().getSimpleName() + " ==");
        print(splash.getWindow().getDecorView(), "");
        // getLatestDialog returns the last dialog shown in this run, or null. A dialog that is
        // already dismissed is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    @Test
    public void sdk() throws Exception {
        // Runs before start, so the preference is in place when LuBanComm connects.
        tcp.writeRsaPref(RuntimeEnvironment.getApplication());
        LuBanComm comm = LuBanComm.getInstance();
        // Registered before start, so every push that arrives later is printed, including the one
        // sent below.
        comm.addMsgListener(json -> System.out.println("message: " + json));
        AtomicBoolean loggedIn = new AtomicBoolean();
        // loggedIn becomes true only for code 0. waitFor polls it and keeps the main looper moving
        // so that this callback can run.
        comm.start(1001L, (code, msg, body) -> {
            System.out.println("start: " + code + " " + msg);
            loggedIn.set(code == 0);
        });
        waitFor(loggedIn::get);
        comm.subscribe("news", (code, msg, body) -> System.out.println("subscribe: " + code + " " + body));
        // These fixed sleeps give the asynchronous subscribe, push, send and stop callbacks time
        // to print before the next step runs.
        Thread.sleep(1000);
        tcp.push("{\"ev\":\"hello\",\"text\":\"pushed by the stand-in\"}", false);
        SendRequest request = new SendRequest();
        request.route = UInt16.of(0x4100);
        request.id = "greeting";
        request.body = new JSONObject().put("b", new JSONObject().put("text", "hello"));
        request.timeout = 5;
        request.callback = (code, msg, body) -> System.out.println("send: " + code + " " + body);
        comm.send(request);
        Thread.sleep(1000);
        comm.stop(true, (code, msg, body) -> System.out.println("stop: " + code + " " + msg));
        Thread.sleep(1000);
        // cmd is printed in hex. For example, a cmd of 16640 prints as "cmd 0x4100".
        for (TcpStandIn.Frame frame : tcp.received()) {
            System.out.println("server received: cmd 0x" + Integer.toHexString(frame.cmd) + " seq " + frame.seq);
        }
    }

    /**
     * Polls at most 100 times with a 100 ms sleep between rounds, which caps the wait at about 10
     * s. Each round idles the main looper so that callbacks posted to it can run. The final state
     * is printed whether or not it ever became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("logged in: " + condition.getAsBoolean());
    }

    private static void print(View view, String indent) {
        // An INVISIBLE or GONE view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        // A TextView prints only when its text is non-empty, and an ImageView prints only its
        // class name. Any other view prints nothing, but a ViewGroup's children are still visited
        // one indent level deeper.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println(indent + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
