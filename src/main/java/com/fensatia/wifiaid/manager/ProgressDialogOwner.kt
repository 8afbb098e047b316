package com.fensatia.wifiaid.manager

import android.app.ProgressDialog
import android.content.Context

/**
 * 显示进度的提示框
 * 目标：页面主体拿到ProgressDialog
 */
interface ProgressDialogOwner {
    fun getProgressDialog(): ProgressDialog


    /**
     * Helper for owners that supply their own dialog; the dialog is fetched from the owner on
     * every call, so the owner should return the same instance.
     */
    object ProgressDialogHelper {
        fun showProgressDialog(obtain: ProgressDialogOwner, context: Context, title: String) {

            // Guarded so a second call while showing neither retitles nor reopens the dialog;
            // back-key cancelling is switched off after show.
            if (!obtain.getProgressDialog().isShowing) {
                obtain.getProgressDialog().setTitle(title)
                obtain.getProgressDialog().show()
                //设置是否可以按下back键取消
                obtain.getProgressDialog().setCancelable(false)
            }
        }

        fun dismissProgressDialog(obtain: ProgressDialogOwner) {
            if (obtain.getProgressDialog().isShowing) {
                obtain.getProgressDialog().dismiss()

            }
        }
    }
}
