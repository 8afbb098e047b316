/*
 * Settings screen with a light status bar and rows that each open WebActivity on a page whose
 * address UrlConfig returns for a fixed key, titled with that row's string resource. All five rows
 * follow the same pattern, so a new row needs a layout id, a config key and a title string.
 */
package com.fensatia.wifiaid.activity

import android.os.Bundle
import android.widget.RelativeLayout

import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.base.BaseActivity
import com.fensatia.wifiaid.e.SystemUiHelper
import com.common.core.config.remote.UrlConfig

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        SystemUiHelper.setLightStatusBar(this, true)

        //隐私政策
        findViewById<RelativeLayout>(ViewIds.layout_privacy).setOnClickListener {
            // Inside the listener lambda, this is the activity. The URL is read from UrlConfig on
            // every tap, not once when the screen is created.
            WebActivity.start(
                this,
                UrlConfig.getUrl("WIFIAID_H5_PRIVACY"),
                getString(R.string.privacy)
            )
        }
        //服务协议
        findViewById<RelativeLayout>(ViewIds.layout_agreement).setOnClickListener {
            WebActivity.start(
                this,
                UrlConfig.getUrl("WIFIAID_H5_SERVICE"),
                getString(R.string.agreement)
            )
        }
        //资质证明
        findViewById<RelativeLayout>(ViewIds.layout_qualification).setOnClickListener {
            WebActivity.start(
                this,
                UrlConfig.getUrl("WIFIAID_H5_SHOW_QUALITY"),
                getString(R.string.qualification)
            )
        }
        //个人信息收集清单
        findViewById<RelativeLayout>(ViewIds.layout_userinfo_collect_list).setOnClickListener {
            WebActivity.start(
                this,
                UrlConfig.getUrl("WIFIAID_H5_PERSONAL_INFO_COLLECTION"),
                getString(R.string.userinfo_collect_list)
            )
        }

        //关于我们
        findViewById<RelativeLayout>(ViewIds.layout_about).setOnClickListener {
            WebActivity.start(
                this,
                UrlConfig.getUrl("WIFIAID_H5_CONTACT"),
                getString(R.string.about)
            )
        }
    }
}
