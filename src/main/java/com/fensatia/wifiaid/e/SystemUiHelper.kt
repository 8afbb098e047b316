/*
 * Adjusts status bar appearance by writing system UI flags on an activity window's decor view.
 */
package com.fensatia.wifiaid.e

import android.app.Activity
import android.graphics.Color
import android.view.View

import com.fensatia.wifiaid.base.BaseActivity

object SystemUiHelper {


    fun makeStatusBarTransparent(activity: BaseActivity) {
        val decorView = activity.window.decorView
        val option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Assignment replaces every existing visibility flag; the layout flags let content draw
        // under the now transparent status bar.
        decorView.systemUiVisibility = option
        activity.window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * 沉浸式状态栏，切换状态栏字体颜色深浅
     * @param isLight true:浅色状态栏-即状态栏字体颜色是深色，false为深色状态栏
     */
    fun setLightStatusBar(activity: Activity, isLight: Boolean) {

        val decorView = activity.window.decorView
        if (isLight) {
            // The light flag gives dark status bar icons; this branch drops LAYOUT_STABLE, which
            // the other branch keeps, and both overwrite earlier flags.
            decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }


}
