/*
 * Listens to connectivity and Wi-Fi broadcasts, logs each state, and forwards selected events to
 * an optional WifiCallback. Every broadcast first reports the active network type, then branches
 * on the intent action. Wi-Fi turning on, a connect or disconnect, and finished scans reach the
 * listener, while supplicant changes are only logged. The receiver keeps no state besides the
 * listener, so each call reads fresh values from ConnectivityManager and the platform WifiManager.
 */
package com.fensatia.wifiaid.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.fensatia.wifiaid.d.WifiCallback

/**
 * Several calls used here, such as activeNetworkInfo, NetworkInfo and connectionInfo, are
 * deprecated platform APIs, and this silences those warnings for the whole class.
 */
@Suppress("DEPRECATION")
class NetworkBroadcastReceiver() : BroadcastReceiver() {

    private val TAG = "WifiBroadcastReceiver"
    // 定义一个回调接口
    private var listener : WifiCallback? = null
    /**
     * The no-argument constructor lets the system create the receiver from a manifest entry; an
     * instance made that way has a null listener, so every listener call below is skipped and only
     * the logging happens.
     */
    constructor(listener: WifiCallback?) : this() {
        this.listener = listener
    }
    /**
     * Runs for every broadcast the receiver is registered for, whatever its action.
     */
    override fun onReceive(context: Context, intent: Intent) {

        val applicationContext = context.applicationContext
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This check runs before the action switch, so updateNetworkType is sent on every
        // broadcast; an available network that is neither Wi-Fi nor mobile sends nothing at all.
        val activeNetInfo = cm.activeNetworkInfo
        if (activeNetInfo != null && activeNetInfo.isAvailable){
            // 网络可用
            Log.i(TAG, "onReceive: 网络可用")
            // 网络类型
            val type = activeNetInfo.type
            if (type == ConnectivityManager.TYPE_WIFI) {
                Log.i(TAG, "onReceive: 现在是WIFI连接")
                listener?.updateNetworkType("wifi")
            }else if (type == ConnectivityManager.TYPE_MOBILE){
                Log.i(TAG, "onReceive: 现在是手机数据流量连接,请酌情使用")
                listener?.updateNetworkType("流量")
            }
        }else{
            // 网络不可用
            Log.i(TAG, "onReceive: 网络不可用")
            listener?.updateNetworkType("无网络")
        }

        when (intent.action) {
            // WIFI 开关状态变化
            WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                // A missing extra defaults to WIFI_STATE_UNKNOWN and is logged as unknown.
                val wifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN
                )
                when (wifiState) {
                    WifiManager.WIFI_STATE_DISABLED -> Log.i(TAG, "onReceive: WIFI 已关闭")
                    WifiManager.WIFI_STATE_DISABLING -> Log.i(TAG, "onReceive: 正在关闭 WIFI...")
                    WifiManager.WIFI_STATE_UNKNOWN -> Log.i(TAG, "onReceive: WIFI 状态未知!")
                    WifiManager.WIFI_STATE_ENABLED -> {
                        Log.i(TAG, "onReceive: WIFI 已打开")
                        // Only Wi-Fi being enabled is passed to the listener; disabled,
                        // transitional and unknown states are only logged.
                        listener?.onWifiEnabled()
                    }
                    WifiManager.WIFI_STATE_ENABLING -> Log.i(TAG, "onReceive: 正在打开 WIFI...")
                    else -> Log.i(TAG, "onReceive: WIFI 状态未知!")
                }
            }
            // Only the DISCONNECTED and CONNECTED states reach the listener; every other state is
            // just logged, and a missing extra is ignored.
            WifiManager.NETWORK_STATE_CHANGED_ACTION-> {
                val netWorkInfo = intent.getParcelableExtra<NetworkInfo>(
                        WifiManager.EXTRA_NETWORK_INFO
                )
                if (netWorkInfo != null) {
                    if (netWorkInfo.state === NetworkInfo.State.DISCONNECTED) {
                        Log.i(TAG, "onReceive: 连接已断开")
                        listener?.refreshList()
                    } else if (netWorkInfo.state === NetworkInfo.State.CONNECTED) {
                        // The SSID comes from the current connection info, not from the
                        // broadcast's NetworkInfo.
                        val connectionInfo = wifiManager.connectionInfo
                        Log.i(TAG, "已连接到网络:" + connectionInfo.ssid)
                        listener?.updateWifiInfo(connectionInfo)
                    } else {
                        Log.i(TAG, "onReceive: 连接中...")
                    }
                }

            }
            // This action is only logged; a missing extra reads as false.
            WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION -> {
                val isConnected = intent.getBooleanExtra(
                        WifiManager.EXTRA_SUPPLICANT_CONNECTED, false
                )
                Log.i(TAG, "onReceive: SUPPLICANT_CONNECTION_CHANGE_ACTION  isConnected = $isConnected")
            }
            // WIFI 的 Supplicant 连接状态
            WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                // Supplicant states are only logged here; none of them is forwarded to the
                // listener.
                val wifiSupState = intent.getParcelableExtra<SupplicantState>(
                    WifiManager.EXTRA_NEW_STATE
                )
                Log.i(TAG, "onReceive: WIFI连接状态  = $wifiSupState" )
                if (wifiSupState != null) {
                    when (wifiSupState) {
                        SupplicantState.ASSOCIATED -> Log.i(TAG, "onReceive: ASSOCIATED: // 已经关联")
                        SupplicantState.ASSOCIATING -> Log.i(TAG, "onReceive: ASSOCIATING: // 正在关联")
                        SupplicantState.AUTHENTICATING -> Log.i(TAG, "onReceive: AUTHENTICATING: // 正在验证")
                        SupplicantState.COMPLETED -> {
                            Log.i(TAG, "onReceive: WIFI_CONNECT_SUCCESS: // 完成")
                            val connectSuccessInfo = wifiManager.connectionInfo
                            if (connectSuccessInfo != null) {
                                Log.i(TAG, "connectSuccessInfo.ssid : " + connectSuccessInfo.ssid)
                            }
                        }
                        // DISCONNECTED and INACTIVE share one branch that logs the connection info
                        // as it stands after the failure.
                        SupplicantState.DISCONNECTED, SupplicantState.INACTIVE -> {
                            val connectFailureInfo = wifiManager.connectionInfo
                            Log.i(TAG, "onReceive: INACTIVE 不活跃的  connectFailureInfo = $connectFailureInfo")
                            if (connectFailureInfo != null) {
                                Log.i(TAG, "connectFailureInfo.ssid : " + connectFailureInfo.ssid)
                            }
                        }
                        SupplicantState.DORMANT -> Log.i(TAG, "onReceive: DORMANT:")
                        SupplicantState.FOUR_WAY_HANDSHAKE -> Log.i(TAG, "onReceive: FOUR_WAY_HANDSHAKE:")
                        SupplicantState.GROUP_HANDSHAKE -> Log.i(TAG, "onReceive: GROUP_HANDSHAKE:")
                        SupplicantState.INTERFACE_DISABLED -> Log.i(TAG, "onReceive: INTERFACE_DISABLED 接口禁用")
                        SupplicantState.INVALID -> Log.i(TAG, "onReceive: INVALID: // 无效的")
                        SupplicantState.SCANNING -> Log.i(TAG, "onReceive: SCANNING 正在扫描")
                        SupplicantState.UNINITIALIZED -> Log.i(TAG, "onReceive: UNINITIALIZED: // 未初始化")
                        else -> {
                        }
                    }
                }
            }
            // WIFI扫描完成之后
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {

                // EXTRA_RESULTS_UPDATED is read only from API 23 on and is false when the scan
                // gave no fresh results, yet the list is still fetched and passed on in either
                // case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val resultsUpdated = intent.getBooleanExtra(
                             WifiManager.EXTRA_RESULTS_UPDATED, false
                    )
                    Log.i(TAG, "onReceive: WIFI扫描  ${if (resultsUpdated) "完成" else "未完成"}")
                }else{
                    Log.i(TAG, "onReceive: WIFI扫描完成")
                }
                // 扫描结果
                val wifiScanList = wifiManager.scanResults as ArrayList<ScanResult>
                Log.i(TAG, "onReceive: WIFI扫描结果 : $wifiScanList")
                // The listener receives whatever list scanResults returns at this moment, updated
                // or not.
                listener?.updateScanResults(wifiScanList)
            }
        }

    }
}
