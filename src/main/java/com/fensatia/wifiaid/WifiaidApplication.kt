/*
 * Application subclass that keeps the application context in a companion field for static access,
 * then initializes and starts SdkManager and the Bugly crash reporter when the process starts.
 */
package com.fensatia.wifiaid

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.common.core.SdkManager
import com.tencent.bugly.crashreport.CrashReport

class WifiaidApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first so getAppContext() works for all later code; reading it before onCreate
        // runs throws, because the lateinit field is still unset.
        myApplicationContext = applicationContext
        SdkManager.initialize(myApplicationContext)
        SdkManager.start(myApplicationContext)
        val debuggable = false
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", debuggable)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var myApplicationContext: Context
        fun getAppContext() = myApplicationContext
    }
}
