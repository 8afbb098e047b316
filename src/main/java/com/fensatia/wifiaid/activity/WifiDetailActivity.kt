/*
 * Shows the details of one scanned Wi-Fi network and drives a connection attempt to it. The
 * ScanResult arrives as an intent extra from launch. The connect button either reconnects a saved
 * network, adds an open one, or asks for a password through WifiConnectDialog, whose
 * ToggleCallback leads back to startConnecting. Each attempt shows a progress dialog, sets
 * connecting and starts a five-second ConnectTimer, and the attempt ends at whichever comes first:
 * a matching updateWifiInfo or the timer's onFinish. The broadcast receiver exists only between
 * onResume and onPause, and onPause also cancels any pending timer.
 */
package com.fensatia.wifiaid.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.base.BaseActivity
import com.fensatia.wifiaid.broadcast.NetworkBroadcastReceiver
import com.fensatia.wifiaid.d.DoneCallback
import com.fensatia.wifiaid.d.ToggleCallback
import com.fensatia.wifiaid.d.WifiCallback
import com.fensatia.wifiaid.e.SystemUiHelper
import com.fensatia.wifiaid.manager.WifiManager
import com.fensatia.wifiaid.widget.WifiConnectDialog
import com.quavatro.ingkee.logger.IKLog

class WifiDetailActivity : BaseActivity(), ToggleCallback, WifiCallback {

    /**
     * Filled in onCreate from the intent extra; every later method reads it, so none of them may
     * run before onCreate.
     */
    lateinit var scanResult: ScanResult
    private lateinit var receiver: NetworkBroadcastReceiver
    /**
     * True only while an attempt is pending: set in startConnecting and cleared by the timer's
     * failure path or by a matching updateWifiInfo.
     */
    var connecting: Boolean = false
    /**
     * Last WifiInfo that completed an attempt; a later update equal to it is ignored.
     */
    private var connectedInfo: WifiInfo? = null

    companion object Launcher {
        /**
         * Puts the ScanResult under the "scanResult" key; onCreate reads that key with !!, so an
         * intent without it makes onCreate throw.
         */
        fun launch(context: Context, result: ScanResult) {
            context.startActivity(Intent(context, WifiDetailActivity::class.java).apply {
                putExtra("scanResult", result);
            })
        }
    }

    private val logTag: String = "WifiDetailActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_detail)
        SystemUiHelper.setLightStatusBar(this, true)
        scanResult = intent.getParcelableExtra<ScanResult>("scanResult")!!

        findViewById<TextView>(ViewIds.tv_name).text = scanResult.SSID
        findViewById<TextView>(ViewIds.tv_level).text = WifiManager.getSignalLevelText(scanResult.level);
        val security = WifiManager.getSecurityHint(scanResult.capabilities)
        findViewById<TextView>(ViewIds.tv_encrpt).text = security;
        findViewById<TextView>(ViewIds.tv_mac).text = scanResult.BSSID

        findViewById<Button>(ViewIds.btn_connect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With Wi-Fi off the click only turns Wi-Fi on and starts no attempt, so the user
                // must press again.
                if (WifiManager.isWifiEnabled) {
                    // A saved configuration is reused by SSID, so no password is asked for.
                    if (WifiManager.hasConfiguredNetwork(this@WifiDetailActivity, scanResult.SSID)) {
                        WifiManager.connectNetwork(this@WifiDetailActivity, scanResult.SSID)
                        connectFromActivity(this@WifiDetailActivity)
                    } else {
                        // Only when the hint equals this exact literal is the network treated as
                        // open and added with an empty password.
                        if (security == "不需密码") {
                            WifiManager.addNetwork(scanResult.SSID, "", security);
                            connectFromActivity(this@WifiDetailActivity)
                        } else {
                            showPasswordDialogFrom(this@WifiDetailActivity)
                        }
                    }
                } else {
                    WifiManager.openWifi()
                }
            }
        });

        // If the device is already on this network, the connect button starts hidden.
        val wifiInfo = WifiManager.getConnectionInfo()
        if (WifiManager.isSameNetwork(wifiInfo!!, scanResult)) {
            setConnectButtonHidden(this, true)
        }
    }


    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; cancelling the timer keeps its failure path
        // from firing while the screen is paused.
        unregisterReceiver(receiver)
        if (connectTimer != null) {
            connectTimer!!.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        // A new receiver on each resume, so each onPause unregisters exactly the one registered
        // here.
        receiver = NetworkBroadcastReceiver(this)
        var intentFilter = IntentFilter()
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED")// 这个监听wifi的打开与关闭
        intentFilter.addAction("android.net.wifi.STATE_CHANGE")// 这个wifi的连接状态
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS"); // 扫描的结果
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        intentFilter.addAction("android.net.CONNECTIVITY_CHANGE")
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE")
        registerReceiver(receiver, intentFilter)
    }

    private var connectTimer: ConnectTimer? = null

    private fun setConnectButtonHidden(activity: WifiDetailActivity, hidden: Boolean) {
        activity.setConnectButtonGone(hidden)
    }

    // true hides the connect button, false shows it
    private fun setConnectButtonGone(gone: Boolean) {
        val button: Button = findViewById(ViewIds.btn_connect);
        button.visibility = if (gone) View.GONE else View.VISIBLE
    }

    private fun connectFromActivity(activity: WifiDetailActivity) {
        activity.startConnecting()
    }

    private fun showPasswordDialogFrom(activity: WifiDetailActivity) {
        activity.showPasswordDialog()
    }

    private fun showPasswordDialog() {
        val ssid = scanResult.SSID
        val capabilities = scanResult.capabilities
        val securityHint = WifiManager.getSecurityHint(capabilities)
        val connectDialog = WifiConnectDialog(this, ssid, securityHint, this)
        connectDialog.show()
    }

    private fun startConnecting() {
        showProgress(this, "连接中...");
        connecting = true
        // 5000 ms total with 1000 ms ticks gives about five onTick logs, then onFinish runs the
        // failure path unless updateWifiInfo cancelled the timer first.
        connectTimer = ConnectTimer(5000, 1000, object : DoneCallback {
            override fun onComplete() {
                dismissProgress();
                connecting = false;
                // On timeout the attempt counts as failed, the button is shown again and the
                // password dialog reopens for another try.
                WifiManager.showConnectResult(false);
                setConnectButtonHidden(this@WifiDetailActivity, false)
                showPasswordDialogFrom(this@WifiDetailActivity)
            }
        });
        connectTimer?.start()
    }

    /**
     * Reached from WifiConnectDialog, which got this activity as its ToggleCallback; the flag is
     * not read, so every call starts an attempt.
     */
    override fun onToggle(connected: Boolean) {
        startConnecting()
    }


    override fun updateNetworkType(type: String) {

    }

    override fun updateScanResults(scanResults: ArrayList<ScanResult>) {

    }

    override fun onWifiEnabled() {

    }

    override fun refreshList() {

    }

    override fun updateWifiInfo(wifiInfo: WifiInfo) {
        // Updates for other SSIDs, or updates that arrive when no attempt is pending, change
        // nothing.
        if (WifiManager.isSameSsid(wifiInfo, scanResult)) {
            if (connecting) {
                IKLog.d(logTag, "wifiInfo : ${wifiInfo}");
                if (wifiInfo == connectedInfo) {
                    return
                }
                // The timer is cancelled before success is reported so that its onFinish cannot
                // later report failure for the same attempt.
                if (connectTimer != null) {
                    connectTimer!!.cancel()
                }
                dismissProgress();
                connecting = false
                connectedInfo = wifiInfo
                WifiManager.showConnectResult(true);
                // Passing true hides the button here.
                setConnectButtonGone(true)
            }
        }
    }

    /**
     * Nested timer that only logs ticks and hands completion to the DoneCallback, so the caller
     * decides what finishing means.
     */
    class ConnectTimer(millisInFuture: Long, countDownInterval: Long, private val callback: DoneCallback) : CountDownTimer(millisInFuture, countDownInterval) {

        private val tag: String = "MyCountUnick"

        override fun onFinish() {
            Log.e(tag, "倒计时结束====")
            callback.onComplete()
        }

        override fun onTick(millisUntilFinished: Long) {
            Log.e(tag, "倒计时中====$millisUntilFinished")
        }
    }
}
