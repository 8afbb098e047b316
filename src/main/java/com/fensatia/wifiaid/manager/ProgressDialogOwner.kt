/*
 * Keeps one dialog per owner and either shows it with a title or dismisses it; each step checks
 * isShowing first, so repeated calls change nothing.
 */
package com.fensatia.wifiaid.manager

import android.app.ProgressDialog
import android.content.Context

/**
 * 显示进度的提示框
 * 目标：页面主体拿到ProgressDialog
 */
interface ProgressDialogOwner {
    fun getProgressDialog(): ProgressDialog


    object ProgressDialogHelper {
        fun showProgressDialog(owner: ProgressDialogOwner, context: Context, title: String) {

            // A call made while the dialog is already showing keeps the old title.
            if (!owner.getProgressDialog().isShowing) {
                owner.getProgressDialog().setTitle(title)
                // setCancelable(false) runs after show(), so Back does not close the dialog and it
                // stays until dismissed.
                owner.getProgressDialog().show()
                //设置是否可以按下back键取消
                owner.getProgressDialog().setCancelable(false)
            }
        }

        fun dismissProgressDialog(owner: ProgressDialogOwner) {
            if (owner.getProgressDialog().isShowing) {
                owner.getProgressDialog().dismiss()

            }
        }
    }
}
