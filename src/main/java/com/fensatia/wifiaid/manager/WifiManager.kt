/*
 * Wraps the system Wi-Fi service in one singleton that turns scan and connection data into display
 * text and saves or selects networks. Saved networks are found by comparing quoted SSIDs.
 * connectNetwork only selects a network that is already saved. addNetwork first removes a saved
 * entry with the same name, then builds a new configuration from the capabilities string, adds it
 * and selects it. quoteSsid is shared by these paths, because WifiInfo and saved configurations
 * hold SSIDs in double quotes while ScanResult does not. connectNetwork, hasConfiguredNetwork and
 * addNetwork return false at once when Wi-Fi is off.
 */
package com.fensatia.wifiaid.manager

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.fensatia.wifiaid.WifiaidApplication
import com.blankj.utilcode.util.NetworkUtils
import kotlin.concurrent.thread

object WifiManager {

    /**
     * Fetched once from the application context when the object is first used, so every caller
     * shares the same service instance.
     */
    private val systemWifiManager =
        WifiaidApplication.getAppContext().getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager

    val wifiManager: android.net.wifi.WifiManager
        get() = systemWifiManager

    val isWifiEnabled: Boolean
        get() = systemWifiManager.isWifiEnabled

    /**
     * Matches on both BSSID and SSID, so two access points with the same name are told apart; the
     * scan SSID is quoted first because WifiInfo reports it in quotes.
     */
    fun isSameNetwork(wifiInfo: WifiInfo, scanResult: ScanResult): Boolean {
        return wifiInfo.bssid == scanResult.BSSID && wifiInfo.ssid == quoteSsid(
            scanResult.SSID
        )
    }

    /**
     * Only a non-empty string with neither "WPA" nor "wpa" reaches the inner check, where
     * "WEP"/"wep" picks the WEP hint and anything else means no password. For example, "[ESS]"
     * gets no password, "[WPA2-PSK-CCMP][ESS]" gets the WPA hint, and an empty string also takes
     * the outer else and gets the WPA hint.
     */
    fun getSecurityHint(capabilities: String): String {
        return when (!TextUtils.isEmpty(capabilities) && !capabilities.contains("WPA") && !capabilities.contains(
            "wpa"
        )) {
            true -> when (!capabilities.contains("WEP") && !capabilities.contains("wep")) {
                true -> "不需密码"
                else -> "需要密码（WEP）"
            }
            else -> "需要密码（WPA）"
        }
    }

    /**
     * Each band is closed at the top and open at the bottom. For example, -50 is very good, -51
     * through -70 is good and -71 is fair. Values above 0 or below -100 fall to the else and read
     * very poor.
     */
    fun getSignalLevelText(rssi: Int): String {
        return when {
            -50 <= rssi && rssi <= 0 -> {
                "信号很好"
            }
            -70 <= rssi && rssi < -50 -> {
                "信号较好"
            }
            -80 <= rssi && rssi < -70 -> {
                "信号一般"
            }
            -100 <= rssi && rssi < -80 -> {
                "信号较差"
            }
            else -> {
                "信号很差"
            }
        }
    }

    /**
     * Used for both SSIDs and passwords, since WifiConfiguration takes ASCII SSIDs and passphrases
     * wrapped in double quotes; a value that is already quoted gets a second pair.
     */
    fun quoteSsid(ssid: String): String {
        return "\"$ssid\""
    }

    /**
     * Any connection that is not mobile data is reported as "wifi".
     */
    fun getNetworkStatus(): String {
        return if (NetworkUtils.isConnected()) {
            if (NetworkUtils.isMobileData()) {
                "流量"
            } else {
                "wifi"
            }
        } else {
            "无网络"
        }
    }

    /**
     * Writing isWifiEnabled calls the platform setter; nothing here waits for Wi-Fi to actually
     * turn on.
     */
    fun openWifi() {
        if (!systemWifiManager.isWifiEnabled) {
            systemWifiManager.isWifiEnabled = true
            Log.e("tag", "open wifi")
        }
    }

    /**
     * startScan runs on a new thread and its boolean is dropped; no results come back from this
     * call.
     */
    fun scan() {
        thread {
            wifiManager.startScan()
        }
    }

    /**
     * Only selects a network already saved on the device. It returns false when Wi-Fi is off, when
     * no saved entry matches, or when enableNetwork refuses; passing true asks the system to
     * connect to that network.
     */
    fun connectNetwork(context: Context, ssid: String): Boolean {
        Log.e("tag", "ssid : $ssid")
        if (!isWifiEnabled) {
            return false
        }
        //2、创建WifiConfiguration，配置SSID
        val configuration = WifiConfiguration()
        configuration.SSID = quoteSsid(ssid)
        val existsConfig =
            findConfiguredNetwork(context, ssid)
        //3、连接到已保存的指定ssid的网络
        return existsConfig != null && systemWifiManager.enableNetwork(
            existsConfig.networkId,
            true
        )
    }

    @SuppressLint("MissingPermission")
    private fun findConfiguredNetwork(
        context: Context,
        ssid: String
    ): WifiConfiguration? {
        // An empty name never matches, so null is returned before the saved list is read.
        if (TextUtils.isEmpty(ssid)) {
            return null
        }
        // Accepts the name quoted or bare; for example, Home and "Home" both compare as "Home" in
        // quotes.
        val compareSsid = when {
            ssid.startsWith("\"") && ssid.endsWith("\"") -> {
                ssid
            }
            else -> {
                quoteSsid(ssid)
            }
        }
        //判断目标网络是否已保存
        val configuredNetworks = systemWifiManager.configuredNetworks
        // The first saved entry in list order wins.
        configuredNetworks.forEach {
            // Matches only the saved SSID equal to the quoted target, letter case included.
            if (compareSsid == it.SSID) {
                return it
            }
        }
        return null
    }

    /**
     * Does the same lookup as connectNetwork without selecting anything; Wi-Fi being off counts as
     * not saved.
     */
    fun hasConfiguredNetwork(context: Context, ssid: String): Boolean {
        if (!isWifiEnabled) {
            return false
        }
        //2、创建WifiConfiguration，配置SSID
        val configuration = WifiConfiguration()
        configuration.SSID = quoteSsid(ssid)
        val existsConfig =
            findConfiguredNetwork(context, ssid)
        //3、判断指定ssid的网络是否已保存
        return existsConfig != null
    }

    /**
     * Builds a fresh configuration rather than editing the saved one, and getSecurityType turns
     * capabilities into the key setup chosen below.
     */
    fun addNetwork(ssid: String, password: String, capabilities: String): Boolean {
        Log.e("tag", "ssid : $ssid   capabilitie : $capabilities")
        if (!isWifiEnabled) {
            return false
        }
        //2、创建WifiConfiguration，配置SSID、密码等基本信息
        val configuration = WifiConfiguration()

        // The bit sets start empty, so only the bits set for the chosen security type are allowed.
        configuration.allowedAuthAlgorithms.clear()
        configuration.allowedGroupCiphers.clear()
        configuration.allowedKeyManagement.clear()
        configuration.allowedPairwiseCiphers.clear()
        configuration.allowedProtocols.clear()
        configuration.SSID = quoteSsid(ssid)
        //同名网络先删除掉
        val conflictConfig =
            findConfiguredNetwork(WifiaidApplication.getAppContext(), ssid)
        // Removing the same-name entry before adding means a later lookup by name finds only the
        // new entry with the new password.
        when {
            conflictConfig != null -> {
                systemWifiManager.removeNetwork(conflictConfig.networkId)
            }
        }

        // An empty capabilities string gives -1, which matches no branch, so only the SSID is set.
        when (getSecurityType(capabilities)) {
            // All WPA variants share one PSK setup that allows TKIP and CCMP; for example,
            // password abc is stored as "abc" in quotes.
            0, 1, 2 -> {
                configuration.preSharedKey = quoteSsid(password)
                configuration.hiddenSSID = true
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                configuration.status = WifiConfiguration.Status.ENABLED
            }
            // WEP puts the quoted password in key slot 0 and uses shared-key auth with key
            // management NONE.
            3 -> {
                configuration.hiddenSSID = true
                configuration.wepKeys[0] = quoteSsid(password)
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            // Open networks set only key management NONE.
            4 -> {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
        }
        //3、添加并连接到指定ssid和password的网络
        val networkId = systemWifiManager.addNetwork(configuration)
        // The id from addNetwork goes straight to enableNetwork with true, and that boolean is the
        // whole result.
        return systemWifiManager.enableNetwork(networkId, true)
    }


    /**
     * Only the boolean is mapped, so every false, whatever its cause, shows the password-error
     * text.
     */
    fun showConnectResult(result: Boolean) {
        val hintResult = when (result) {
            true -> {
                "WiFi连接成功"
            }
            else -> {
                "密码错误请重新输入"
            }
        }
        Toast.makeText(WifiaidApplication.getAppContext(), hintResult, Toast.LENGTH_SHORT).show()
    }

    /**
     * 加密类型：0 WPA/WPA2，1 WPA2，2 WPA，3 WEP，4 无密码，-1 无效
     */
    private fun getSecurityType(capabilities: String): Int {
        if (TextUtils.isEmpty(capabilities)) {
            return -1
        }
        return when {
            // Matching is case-sensitive and checked in order. "[WPA2-PSK-CCMP]" contains both
            // "WPA" and "WPA2", so it yields 0, and WEP is only checked when no "WPA" appears.
            capabilities.contains("WPA") && capabilities.contains("WPA2") -> {
                0
            }
            capabilities.contains("WPA2") -> {
                1
            }
            capabilities.contains("WPA") -> {
                2
            }
            capabilities.contains("WEP") -> {
                3
            }
            else -> {
                4
            }
        }
    }

    /**
     * Compares names only, so unlike isSameNetwork any access point sharing the connected SSID
     * matches.
     */
    fun isSameSsid(wifiInfo: WifiInfo, scanResult: ScanResult): Boolean {

        return wifiInfo.ssid == quoteSsid(scanResult.SSID)
    }

    /**
     * Typed nullable, so callers check the result before use.
     */
    fun getConnectionInfo(): WifiInfo? {
        return wifiManager.connectionInfo
    }


}
