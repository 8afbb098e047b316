/*
 * Runs a network speed test screen: a button tap starts SpeedManager on an IO coroutine, and the
 * manager reports back through the DelayListener and SpeedListener callbacks implemented here.
 * Each view update from a callback is relaunched on Dispatchers.Main inside the activity's own
 * coroutine scope. The testing flag and maxSpeed are shared by the click handler, the callbacks
 * and onPause, and both are reset for each run. The scope is cancelled in onDestroy.
 */
package com.fensatia.wifiaid.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.base.BaseActivity
import com.common.core.config.remote.UrlConfig
import com.tools.speedlib.SpeedManager
import com.tools.speedlib.views.AwesomeSpeedView
import com.tools.speedlib.views.base.Gauge

import com.tools.speedlib.listener.DelayListener
import com.tools.speedlib.listener.SpeedListener
import com.tools.speedlib.utils.SpeedFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The CoroutineScope is delegated to a scope on Dispatchers.Default, so a bare launch here runs
 * off the main thread unless a dispatcher is passed, which is why view updates name
 * Dispatchers.Main.
 */
class NetSpeedTestActivity : BaseActivity(), CoroutineScope by CoroutineScope(Dispatchers.Default), DelayListener, SpeedListener {
    lateinit var speedManager: SpeedManager
    var testing = false
    var maxSpeed = 0L

    /**
     * Must run in onCreate before any tap, because speedManager is lateinit and onPause and
     * onDestroy call stop on it. The host, the UrlConfig URL, the count and the timeout are passed
     * to the builder unchanged.
     */
    private fun initSpeedManager() {
        val builder = SpeedManager.Builder()
        builder.setDelayListener(this)
        builder.setSpeedListener(this)
        builder.setHost("www.baidu.com")
        builder.setUrl(UrlConfig.getUrl("WIFIAID_CDN_RELEASE_SYMBOLS"))
        builder.setMaxCount(10)
        builder.setTimeOut(2000L)
        speedManager = builder.builder()
    }

    private fun makeToast(str: String) {
        Toast.makeText(applicationContext, str, Toast.LENGTH_SHORT)
            .also {
                it.setGravity(Gravity.CENTER, 0, 0)
            }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_netspeed_test)
        initSpeedManager()
        findViewById<Button>(ViewIds.btn_start_test).setOnClickListener {
            // A tap during a run is ignored; otherwise the views are zeroed and the progress is
            // shown before the manager starts.
            if (!testing) {
                updateSpeedViews(0, 0)
                showProgress(this, getString(R.string.speed_test_begin))
                // Set here, before the run can finish, so a second tap is ignored until it does;
                // each run reports its own maximum.
                testing = true
                maxSpeed = 0L
                // start() runs on the IO dispatcher, and results arrive through result, speeding
                // and finishSpeed.
                launch(Dispatchers.IO) {
                    speedManager.start()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        speedManager.stop()
        // Cancelling the scope stops any pending Main launches from late callbacks, so they do not
        // touch views of the destroyed activity.
        cancel()
    }

    /**
     * Stops a running test and clears testing and maxSpeed, so the start button works again when
     * the screen comes back.
     */
    override fun onPause() {
        super.onPause()
        speedManager.stop()
        testing = false
        maxSpeed = 0L
    }

    /**
     * The delay text is shown as given; only the view write is moved onto the main thread.
     */
    override fun result(delay: String) {
        launch(Dispatchers.Main) {
            findViewById<TextView>(ViewIds.tx_delay).text = delay
        }
    }

    /**
     * Last callback of a run: it clears testing so the button is live again, folds the final
     * download speed into the maximum, and then shows the values and a toast on the main thread. A
     * final download speed of 0 replaces the message with the timeout text, even if earlier
     * samples raised maxSpeed, for example to 800.
     */
    override fun finishSpeed(finalDownSpeed: Long, finalUpSpeed: Long) {
        testing = false
        dismissProgress()
        // Keeps the larger value: maxSpeed 800 with a final 600 stays 800, and a final 900 makes
        // it 900.
        maxSpeed = if (finalDownSpeed >= maxSpeed) finalDownSpeed else maxSpeed
        launch(Dispatchers.Main) {
            updateSpeedViews(finalDownSpeed, finalUpSpeed)
            val unitTexts: Array<String> = SpeedFormatter.format(maxSpeed)
            var finish: String = getString(R.string.speed_test_finish) + "最大下载速度为" + unitTexts[0] + unitTexts[1]
            if (finalDownSpeed == 0L) {
                finish = getString(R.string.speed_test_timeout)
            }
            makeToast(finish)
            findViewById<Button>(ViewIds.btn_start_test).text = getString(R.string.speed_test_restart)
        }
    }

    /**
     * Intermediate samples: each one hides the progress dialog and raises the running maximum
     * before the views refresh.
     */
    override fun speeding(downSpeed: Long, upSpeed: Long) {
        dismissProgress()
        maxSpeed = if (downSpeed >= maxSpeed) downSpeed else maxSpeed
        launch(Dispatchers.Main) {
            updateSpeedViews(downSpeed, upSpeed)
        }
    }

    /**
     * SpeedFormatter.format gives a pair with the number at index 0 and the unit at index 1; the
     * down pair also drives the gauge. This touches views, so it must run on the main thread.
     */
    @SuppressLint("SetTextI18n")
    private fun updateSpeedViews(downSpeed: Long, upSpeed: Long) {
        // 计算下下载速度 并且格式化
        val unitTexts = SpeedFormatter.format(downSpeed)
        findViewById<TextView>(ViewIds.tx_down).text = unitTexts[0]
        findViewById<TextView>(ViewIds.tx_down_unit).text = unitTexts[1]

        // 设置速度表
        updateGauge(downSpeed, unitTexts)

        // 计算上传速度 并且格式化
        val upUnitText = SpeedFormatter.format(upSpeed)
        findViewById<TextView>(ViewIds.tx_up).text = upUnitText[0]
        findViewById<TextView>(ViewIds.tx_up_unit).text = upUnitText[1]
    }

    /**
     * Returns early unless the formatter gave exactly two strings. Otherwise it sets the shown
     * text and unit and moves the needle to toGaugeValue of the raw speed, not the formatted text.
     */
    private fun updateGauge(downSpeed: Long, unitTexts: Array<String>?) {
        if (unitTexts == null || 2 != unitTexts.size) {
            return
        }
        findViewById<AwesomeSpeedView>(ViewIds.speedometer).setCurrentSpeed(unitTexts[0])
        findViewById<Gauge>(ViewIds.speedometer).setUnit(unitTexts[1])
        findViewById<AwesomeSpeedView>(ViewIds.speedometer).speedTo(SpeedFormatter.toGaugeValue(downSpeed))
    }
}
