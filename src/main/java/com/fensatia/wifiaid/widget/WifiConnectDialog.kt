/*
 * A password prompt for one network. Confirm passes ssid, the typed password and capabilities to
 * WifiManager.addNetwork, hands the Boolean result to callback.onToggle and dismisses; the dismiss
 * button closes without calling the callback. On creation the password field takes focus and the
 * keyboard is requested, and the field's background changes as text is entered or cleared.
 */
package com.fensatia.wifiaid.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.d.ToggleCallback
import com.fensatia.wifiaid.manager.WifiManager
import com.blankj.utilcode.util.KeyboardUtils

class WifiConnectDialog(
    private val activity: Activity,
    val ssid: String,
    val capabilities: String,
    val callback: ToggleCallback
) :
    Dialog(activity, R.style.CustomDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.wifi_connect_dialog)

        val confirm: TextView = findViewById(ViewIds.btn_confirm)
        confirm.setOnClickListener {
            // The password is read at click time and sent as typed, even when it is an empty
            // string.
            val connected = WifiManager.addNetwork(
                ssid, findViewById<EditText>(ViewIds.edit_pwd).text.toString(),
                capabilities
            )
            // The keyboard is hidden while the field is still attached, before dismiss removes the
            // dialog's views.
            KeyboardUtils.hideSoftInput(findViewById<EditText>(ViewIds.edit_pwd))
            callback.onToggle(connected)
            dismiss()
        }

        findViewById<TextView>(ViewIds.btn_dismiss).setOnClickListener {
            KeyboardUtils.hideSoftInput(findViewById<EditText>(ViewIds.edit_pwd))
            dismiss()
        }

        val editText: EditText = findViewById(ViewIds.edit_pwd)

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val pwd: EditText = findViewById(ViewIds.edit_pwd)
                // Empty text, including after the last character is deleted, selects layout_bg,
                // and any other text selects edit_focus_bg.
                pwd.setBackgroundResource(
                    if (s.toString().isEmpty()) R.mipmap.layout_bg else R.mipmap.edit_focus_bg
                )
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        focusAndShowKeyboard(activity, findViewById<EditText>(ViewIds.edit_pwd))

    }

    private fun focusAndShowKeyboard(activity: Activity, editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        // The soft-input mode is set on the passed activity's window, not the dialog's. Focus is
        // requested first, so showSoftInput asks for the keyboard on this EditText.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        KeyboardUtils.showSoftInput(editText)
    }

}
