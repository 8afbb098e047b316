/*
 * A title bar view that inflates R.layout.custom_title_bar into itself and then styles it from the
 * tb_* XML attributes: title text and color, background color, back icon and divider visibility.
 * The back image finishes the hosting Activity through BackClickListener, and setTitle can replace
 * the title text after inflation.
 */
package com.fensatia.wifiaid.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.StyleableIds
import com.fensatia.wifiaid.ViewIds

class CustomTitleBar(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    init {
        // Inflation must come before applyAttributes, because every findViewById there looks up
        // views from this layout.
        LayoutInflater.from(context).inflate(R.layout.custom_title_bar, this)
        applyAttributes(context, attrs)
    }

    @SuppressLint("ResourceType")
    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return
        // The CustomTitleBar_* indexes below are positions in StyleableIds.CustomTitleBar, the
        // same array as R.styleable.CustomTitleBar.
        val array = context.obtainStyledAttributes(attrs, StyleableIds.CustomTitleBar)
        val title = array.getString(R.styleable.CustomTitleBar_tb_title)

        val tvTitle: TextView = findViewById(ViewIds.tv_title)
        tvTitle.text = title

        // When an attribute is absent, the defaults are an opaque white background, black title
        // text and a visible divider.
        val backgroundColor = array.getColor(
            R.styleable.CustomTitleBar_tb_background,
            Color.parseColor("#FFFFFF")
        )
        setBackgroundColor(backgroundColor)

        findViewById<ImageView>(ViewIds.img_back).setOnClickListener(
            BackClickListener(context)
        )

        val backIcon = array.getDrawable(R.styleable.CustomTitleBar_tb_back_icon)
        // Without tb_back_icon, the image the layout already holds is kept.
        if (backIcon != null) {
            val imageView: ImageView = findViewById(ViewIds.img_back)
            imageView.setImageDrawable(backIcon)
        }

        val titleColor = array.getColor(
            R.styleable.CustomTitleBar_tb_title_color,
            Color.parseColor("#000000")
        )
        tvTitle.setTextColor(titleColor)

        val showDivider =
            array.getBoolean(R.styleable.CustomTitleBar_tb_show_divider, true)

        if (showDivider) {
            val divider: View = findViewById(ViewIds.line)
            divider.visibility = View.VISIBLE
        } else {
            val divider: View = findViewById(ViewIds.line)
            divider.visibility = View.GONE
        }

        // recycle releases the TypedArray, so no value may be read from array after this point.
        array.recycle()
    }

    fun setTitle(title: String?) {
        val tvTitle: TextView = findViewById(ViewIds.tv_title)
        tvTitle.text = title
    }

}
