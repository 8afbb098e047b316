/*
 * A dialog that shows a random percentage from 30 to 50 inclusive and closes from either the close
 * icon or the close text.
 */
package com.fensatia.wifiaid.widget

import android.content.Context
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds

class SpeedUpDialog(context: Context) : Dialog(context, R.style.CustomDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.speed_up_dailog)

        findViewById<AppCompatImageView>(ViewIds.img_close).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(ViewIds.tv_close).setOnClickListener {
            dismiss()
        }
        // The number is picked in onCreate, which a Dialog runs once when it is first shown, so
        // the same instance keeps its number if it is shown again.
        val speedRate = (30..50).random()
        val speedView: TextView = findViewById(ViewIds.tv_speed_count)

        speedView.text = "$speedRate%"

    }
}
