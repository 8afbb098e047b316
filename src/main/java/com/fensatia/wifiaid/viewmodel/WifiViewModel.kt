/*
 * Holds the Wi-Fi screen state as LiveData and keeps the connected network at the head of the scan
 * list. onScanResults replaces the list with a filtered, reordered copy. wifiConnected fills in
 * name, link speed and signal text, moves the matching entry to the front of the stored list and
 * starts a delay test. The SpeedManager built in init reports back through result, which hops to
 * the main thread before writing delayResult.
 */
package com.fensatia.wifiaid.viewmodel

import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.fensatia.wifiaid.manager.WifiManager
import com.tools.speedlib.SpeedManager
import com.tools.speedlib.listener.DelayListener
import kotlin.concurrent.thread

class WifiViewModel : ViewModel(), DelayListener {

    private val tag = "WifiViewModel"

    /**
     * Set once in init; wifiConnected starts it through getSpeedManager.
     */
    private var speedManager: SpeedManager


    /**
     * Called by SpeedManager, possibly off the main thread; posting to the main looper keeps the
     * LiveData write on the main thread, as setValue requires.
     */
    override fun result(result: String?) {
        Log.i(tag, "delay result : $result")
        Handler(Looper.getMainLooper()).post {
            // A null result is shown as "null MS".
            delayResult.value = "$result MS"
        }
    }

    /**
     * 扫描结果
     */
    private val scanResults = MutableLiveData<MutableList<ScanResult>>()

    /**
     * 网络类型
     */
    private val networkType = MutableLiveData<String>()

    /**
     * ssid
     */
    private val ssid = MutableLiveData<String>()

    /**
     * 连接速度
     */
    private val linkSpeed = MutableLiveData<String>()

    /**
     * 延迟时间
     */
    private val delayResult = MutableLiveData<String>()

    /**
     * 信号级别
     */
    private val signalLevel = MutableLiveData<String>()

    fun getNetworkType(): LiveData<String> {
        return networkType
    }

    fun getLinkSpeed(): LiveData<String> {
        return linkSpeed
    }

    /**
     * ssid
     */
    fun getSsid(): LiveData<String> {
        return ssid
    }

    /**
     * 延迟时间
     */
    fun getDelayResult(): LiveData<String> {
        return delayResult
    }

    /**
     * 信号级别
     */
    fun getSignalLevel(): LiveData<String> {
        return signalLevel
    }

    fun getScanResults(): LiveData<MutableList<ScanResult>> {
        return scanResults
    }


    init {
        val builder = SpeedManager.Builder()
        builder.setDelayListener(this)
        // The delay test targets this host, and its outcome arrives in result above.
        builder.setHost("www.baidu.com")
        speedManager = builder.builder()
    }

    fun getSpeedManager(): SpeedManager {
        return speedManager
    }

    /**
     * For example, scan [A, B, C] with B matching the connection yields [B, A, C]. Entries with a
     * null or empty SSID are removed, and only the first match is moved.
     */
    fun onScanResults(scanResults: ArrayList<ScanResult>) {

        val currentWifi: WifiInfo? = WifiManager.getConnectionInfo()
        // Works on a copy, so the caller's list is left as it was.
        val results: MutableList<ScanResult> = scanResults.toMutableList()
        var currentScanResult: ScanResult? = null
        val iterator = results.iterator()
        while (iterator.hasNext()) {
            val scanResult = iterator.next()
            when {
                scanResult.SSID.isNullOrEmpty() -> {

                    iterator.remove()
                }
            }
            when {
                // After one entry has matched, later entries are skipped; with no connection info
                // nothing moves.
                currentScanResult == null && currentWifi != null -> {
                    when {
                        WifiManager.isSameNetwork(currentWifi, scanResult) -> {
                            currentScanResult = scanResult
                            iterator.remove()
                        }
                    }
                }
            }
        }
        when {
            currentScanResult != null -> {
                results.add(0, currentScanResult)
            }
        }

        // Uses setValue, so this must be called on the main thread.
        this.scanResults.value = results
    }

    fun updateNetworkType() {
        this.networkType.value = WifiManager.getNetworkStatus()
    }

    fun setNetworkType(networkType: String) {
        this.networkType.value = networkType
    }

    /**
     * Removes every double quote, including any inside the name; for example, "Home" in quotes
     * becomes Home.
     */
    fun removeQuotes(str: String): String {
        return str.replace("\"", "")
    }

    /**
     * The speed test runs on its own thread; its delay arrives later through result.
     */
    fun wifiConnected(wifiInfo: WifiInfo) {
        thread {
            getSpeedManager().start()
        }

        this.ssid.value = removeQuotes(wifiInfo.ssid)
        this.linkSpeed.value = wifiInfo.linkSpeed.toString() + "k/s"
        // Uses the bands of getSignalLevelText; for example, rssi -65 reads 信号较好.
        this.signalLevel.value = WifiManager.getSignalLevelText(wifiInfo.rssi)

        var currentScanResult: ScanResult? = null
        when {
            // Before any scan arrives the list is null, and only the labels above change.
            scanResults.value != null -> {

                // Edits the list held by the LiveData in place, and the loop stops at the first
                // entry whose BSSID and SSID match.
                val iterator = scanResults.value!!.iterator()
                while (iterator.hasNext()) {
                    val scanResult = iterator.next()
                    when {
                        WifiManager.isSameNetwork(wifiInfo, scanResult) -> {
                            currentScanResult = scanResult
                            iterator.remove()
                            break
                        }
                    }
                }
                when {
                    currentScanResult != null -> {
                        scanResults.value!!.add(0, currentScanResult)
                    }
                }
                // The in-place edits above do not notify anyone, so assigning the same list again
                // makes LiveData dispatch to its observers.
                scanResults.value = scanResults.value
            }
        }
    }

}
