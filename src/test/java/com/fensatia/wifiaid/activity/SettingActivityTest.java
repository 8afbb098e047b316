/*
 * Drives the settings screen under Robolectric: it opens the screen from the main screen's
 * settings icon and clicks each of the five rows in turn. For each row it checks that the started
 * WebActivity shows the expected title and loads the h5 page named by that row's slug, and that
 * the page's back button finishes it.
 */
package com.fensatia.wifiaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.fensatia.wifiaid.Screens;
import com.fensatia.wifiaid.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void eachRowOpensItsPageAndBackClosesIt() {
        MainActivity main = Screens.openMain();
        main.findViewById(ViewIds.img_setting).performClick();
        SettingActivity settings = Screens.next(main, SettingActivity.class);
        // rows and pages are parallel arrays: index i pairs a row id with its page slug and its
        // expected title, so reordering one without the other breaks the loop's checks.
        int[] rows = {ViewIds.layout_privacy, ViewIds.layout_agreement, ViewIds.layout_qualification,
                ViewIds.layout_userinfo_collect_list, ViewIds.layout_about};
        String[][] pages = {{"privacy", "隐私政策"}, {"service", "用户协议"}, {"quality", "资质证明"},
                {"collect", "个人信息收集清单"}, {"contact", "关于我们"}};

        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            WebActivity web = Screens.next(settings, WebActivity.class);
            assertEquals(pages[i][1], ((TextView) web.findViewById(ViewIds.tv_title)).getText().toString());
            assertEquals("http://127.0.0.1:18480/h5/" + pages[i][0] + ".html",
                    shadowOf((WebView) web.findViewById(ViewIds.webView)).getLastLoadedUrl());
            web.findViewById(ViewIds.img_back).performClick();
            assertTrue(web.isFinishing());
        }
    }
}
