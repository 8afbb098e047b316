/*
 * Checks the first-launch consent flow of the splash screen under Robolectric, each test starting
 * from cleared SPUtils preferences so that the agreement dialog shows. Declining stores agreement
 * as false, warns by toast and stays on the splash until a tap on its layout opens a fresh dialog.
 * Agreeing stores true, finishes the splash and starts MainActivity, and later launches go
 * straight there. The dialog's message carries clickable links that start WebActivity with url and
 * title extras.
 */
package com.fensatia.wifiaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.fensatia.wifiaid.Screens;
import com.fensatia.wifiaid.ViewIds;
import com.fensatia.wifiaid.WifiaidApplication;
import com.fensatia.wifiaid.widget.AgreementDialog;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.common.core.config.remote.UrlConfig;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void firstLaunch() {
        // SPUtils keeps its preferences for the whole JVM, past the test's application.
        SPUtils.getInstance().clear();
    }

    @Test
    public void appStartsOnSplashWithAgreementDialog() {
        // Robolectric builds the application class named in the manifest, so this also confirms
        // that WifiaidApplication has published itself as the app context before any activity is
        // launched here.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WifiaidApplication);
        assertSame(app, WifiaidApplication.Companion.getAppContext());
        // The SDK is up: its service info answers the app's keys.
        assertEquals("http://127.0.0.1:18480/api/v2/base/serviceinfo/info",
                UrlConfig.INSTANCE.getUrl("SERVICE_INFO_V2"));

        SplashActivity splash = Screens.launch();

        assertFalse(splash.isFinishing());
        assertSame(splash.userAgreeDialog, ShadowDialog.getLatestDialog());
        assertTrue(splash.userAgreeDialog.isShowing());
    }

    @Test
    public void declineWarnsAndStaysUntilAgreeOpensMain() {
        SplashActivity splash = Screens.launch();
        AgreementDialog first = splash.userAgreeDialog;

        first.findViewById(ViewIds.btn_unagree).performClick();
        // The default of true makes this fail if the key was never written, so it proves that
        // declining stored false rather than leaving the key unset.
        assertFalse(SPUtils.getInstance().getBoolean("agreement", true));
        assertEquals("您需要同意用户协议和隐私政策才能使用本应用", Screens.toastText());
        assertFalse(first.isShowing());
        assertFalse(splash.isFinishing());
        // A null intent means declining started no other screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        splash.findViewById(ViewIds.layout_splash).performClick();
        assertNotSame(first, splash.userAgreeDialog);
        assertTrue(splash.userAgreeDialog.isShowing());

        splash.userAgreeDialog.findViewById(ViewIds.btn_agree).performClick();
        assertTrue(SPUtils.getInstance().getBoolean("agreement"));
        assertTrue(splash.isFinishing());
        Screens.next(splash, MainActivity.class);

        // The next launch skips the dialog.
        SplashActivity again = Screens.launch();
        // With agreement already stored as true, the new splash finishes at once and starts
        // MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachLinkOpensItsPage() {
        SplashActivity splash = Screens.launch();
        TextView message = splash.userAgreeDialog.findViewById(ViewIds.tv_message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans gives no ordering guarantee, so the spans are sorted by their start offset; the
        // parity check below relies on the links alternating in text order.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));

        // Service agreement and privacy policy, each twice.
        assertEquals(4, links.length);
        for (int i = 0; i < links.length; i++) {
            // With four sorted links, i = 0 and 2 are the service agreement and i = 1 and 3 the
            // privacy policy; the expected link text, page slug and title extra all follow from
            // this flag.
            boolean service = i % 2 == 0;
            assertEquals(service ? "《用户协议》" : "《隐私政策》",
                    text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(message);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://127.0.0.1:18480/h5/" + (service ? "service" : "privacy") + ".html",
                    intent.getStringExtra("url"));
            assertEquals(service ? "用户协议" : "隐私政策", intent.getStringExtra("title"));
        }
    }
}
