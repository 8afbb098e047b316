/*
 * Main screen activity that only inflates activity_main on top of whatever BaseActivity sets up.
 */
package com.fensatia.wifiaid.activity

import android.os.Bundle

import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.base.BaseActivity

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
