/*
 * Listener contract through which Wi-Fi enablement, scan results, connection info, network type
 * and list-refresh requests reach a screen such as WifiFragment.
 */
package com.fensatia.wifiaid.d

import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo

import java.util.ArrayList

/**
 * Description :  wifi扫描结果回调
 */
interface WifiCallback {

    fun onWifiEnabled()

    fun updateScanResults(scanResults: ArrayList<ScanResult>)

    fun updateWifiInfo(wifiInfo: WifiInfo)

    fun updateNetworkType(type: String)

    fun refreshList()
}
