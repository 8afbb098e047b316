/*
 * A click handler that finishes the given Context when it is an Activity and otherwise does
 * nothing.
 */
package com.fensatia.wifiaid.widget

import android.app.Activity
import android.content.Context
import android.view.View

internal class BackClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (context is Activity) context.finish()
    }
}
