/*
 * Base activity that gives every subclass a transparent status bar from onCreate. It also keeps a
 * single progress dialog, created on first use, and exposes it to the ProgressDialogOwner helper
 * for showing and dismissing.
 */
package com.fensatia.wifiaid.base

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fensatia.wifiaid.e.SystemUiHelper
import com.fensatia.wifiaid.manager.ProgressDialogOwner

open class BaseActivity : AppCompatActivity(), ProgressDialogOwner {
    /**
     * Built on first access and then reused for the activity's lifetime.
     */
    private val lazyProgressDialog by lazy { ProgressDialog(this) }

    open fun showProgress(context: Context, title: String) {
        ProgressDialogOwner.ProgressDialogHelper.showProgressDialog(this, context, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemUiHelper.makeStatusBarTransparent(this)
    }

    override fun getProgressDialog(): ProgressDialog {
        return lazyProgressDialog
    }

    open fun dismissProgress() {
        ProgressDialogOwner.ProgressDialogHelper.dismissProgressDialog(this)
    }
}
