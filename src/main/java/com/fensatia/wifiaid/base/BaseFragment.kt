/*
 * Fragment counterpart of BaseActivity: one lazily built progress dialog handed to the same
 * ProgressDialogOwner helper.
 */
package com.fensatia.wifiaid.base

import android.app.ProgressDialog
import android.content.Context
import androidx.fragment.app.Fragment
import com.fensatia.wifiaid.manager.ProgressDialogOwner

open class BaseFragment : Fragment(), ProgressDialogOwner {

    /**
     * requireContext() throws if this is first read while the fragment is detached; once built,
     * the same instance outlives view recreation because onDestroyView does not reset it.
     */
    private val lazyProgressDialog: ProgressDialog by lazy {
        ProgressDialog(requireContext())
    }

    open fun showProgress(context: Context, title: String) {
        ProgressDialogOwner.ProgressDialogHelper.showProgressDialog(this, context, title)
    }

    override fun getProgressDialog(): ProgressDialog {
        return lazyProgressDialog
    }

    open fun dismissProgress() {
        ProgressDialogOwner.ProgressDialogHelper.dismissProgressDialog(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
