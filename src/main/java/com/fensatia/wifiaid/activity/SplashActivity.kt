/*
 * Splash screen that gates entry on the user agreement: a boolean stored under
 * PrefKeys.getAgreementKey() decides whether to go straight to MainActivity or to show
 * AgreementDialog. Accepting stores true and navigates. Declining stores false, shows a warning
 * toast and closes the dialog, leaving the splash on screen.
 */
package com.fensatia.wifiaid.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.LinearLayoutCompat

import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.base.BaseActivity
import com.fensatia.wifiaid.d.ResultCallback
import com.fensatia.wifiaid.e.PrefKeys
import com.fensatia.wifiaid.widget.AgreementDialog
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils

class SplashActivity : BaseActivity() {

    /**
     * Replaced with a new dialog each time showAgreementDialog runs; the failure callback
     * dismisses whichever instance the field holds at that moment.
     */
    lateinit var userAgreeDialog: AgreementDialog
    private fun showAgreementDialog() {
        userAgreeDialog = AgreementDialog(this)
        userAgreeDialog.setListener(object : ResultCallback {
            override fun onSuccess() {
                SPUtils.getInstance().put(PrefKeys.getAgreementKey(), true)
                navigateToMain()
            }

            override fun onFailure() {
                SPUtils.getInstance().put(PrefKeys.getAgreementKey(), false)
                ToastUtils.showShort(resources.getString(R.string.warning))
                if (userAgreeDialog.isShowing) {
                    userAgreeDialog.dismiss()
                }
            }
        })
        userAgreeDialog.show()
    }

    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slpash)

        // getBoolean yields false for a key never written, so the first launch shows the dialog.
        if (SPUtils.getInstance().getBoolean(PrefKeys.getAgreementKey())) {
            navigateToMain()
        } else {
            showAgreementDialog()
        }

        // After a decline, tapping the splash layout shows the dialog again; once the agreement is
        // accepted, taps do nothing.
        findViewById<LinearLayoutCompat>(ViewIds.layout_splash).setOnClickListener {
            if (!SPUtils.getInstance().getBoolean(PrefKeys.getAgreementKey())) {
                showAgreementDialog()
            }
        }
    }
}
