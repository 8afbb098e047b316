/*
 * Shows a non-cancelable consent dialog whose message carries a highlighted passage and clickable
 * links that open the service and privacy pages in WebActivity, then reports the user's choice
 * through a ResultCallback. onCreate builds a SpannableString over R.string.user_agree and
 * attaches spans at fixed character offsets. It also wires the two buttons to the stored listener,
 * and LinkSpan turns each link range into a click target.
 */
package com.fensatia.wifiaid.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.activity.WebActivity
import com.fensatia.wifiaid.d.ResultCallback
import com.common.core.config.remote.UrlConfig

class AgreementDialog(context: Context) : Dialog(context, R.style.CustomDialog) {

    private var listener: ResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_agree_dialog)
        val message = context.getString(R.string.user_agree)

        val spannable = SpannableString(message)

        // Fixed character ranges inside R.string.user_agree: highlighted text and the agreement/privacy links
        val color = Color.parseColor("#4692ED")
        // These offsets must match the current text of R.string.user_agree: setSpan throws
        // IndexOutOfBoundsException if the string is shorter than an end offset (305 at most
        // here), and changed wording moves the links onto other characters.
        spannable.setSpan(ForegroundColorSpan(color), 90, 117, 0)

        // The service and privacy links appear twice, at 152–158 and 159–165 and again at 292–298
        // and 299–305. Each one looks up its URL by key from UrlConfig.
        spannable.setSpan(
            LinkSpan(context, UrlConfig.getUrl("WIFIAID_H5_SERVICE"), context.getString(R.string.agreement)),
            152,
            158,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            LinkSpan(context, UrlConfig.getUrl("WIFIAID_H5_PRIVACY"), context.getString(R.string.privacy)),
            159,
            165,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            LinkSpan(context, UrlConfig.getUrl("WIFIAID_H5_SERVICE"), context.getString(R.string.agreement)),
            292,
            298,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            LinkSpan(context, UrlConfig.getUrl("WIFIAID_H5_PRIVACY"), context.getString(R.string.privacy)),
            299,
            305,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        findViewById<TextView>(ViewIds.tv_message).apply {
            text = spannable
            // Without LinkMovementMethod the TextView does not send taps to ClickableSpan ranges,
            // so the links would not open.
            movementMethod = LinkMovementMethod.getInstance()  // 启用链接
        }

        findViewById<AppCompatButton>(ViewIds.btn_agree).setOnClickListener {
            listener?.onSuccess()
        }

        findViewById<AppCompatButton>(ViewIds.btn_unagree).setOnClickListener {
            listener?.onFailure()
        }

        // Back presses and outside taps cannot close the dialog, and neither button dismisses it
        // here, so closing is left to the listener's onSuccess or onFailure.
        setCancelable(false)
    }

    class LinkSpan(private val context: Context, private val url: String, private val title: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            WebActivity.start(context, url, title)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.parseColor("#4692ED")
            ds.isUnderlineText = true
        }
    }

    /**
     * Returns this for chaining. The listener is read at click time, so it may be set before or
     * after show; with none set, both buttons do nothing.
     */
    fun setListener(listener: ResultCallback): AgreementDialog {
        this.listener = listener
        return this
    }
}
