/*
 * Adds a help icon to a preference category row and shows an audio settings help dialog when the
 * icon is tapped. Each category owns one ImageView, tagged with its drawable id, so a bind can
 * tell whether the row already holds it.
 */
package com.su.sharkmanfunc

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * 带有帮助图标的偏好设置类别，点击图标时弹出音频设置帮助。
 */
class HelpPreferenceCategory(context: Context, attributes: AttributeSet)
    : PreferenceCategory(context, attributes), View.OnClickListener {

    val helpIcon: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_baseline_help_outline_24)
        setOnClickListener(this@HelpPreferenceCategory)
        tag = R.drawable.ic_baseline_help_outline_24
    }

    /**
     * Runs on every bind. The icon is added to the row only when no view with its tag is found
     * there. A view can have only one parent, so the icon is first detached from any earlier row.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // 图标已添加过时不再重复添加
        if (holder?.itemView?.findViewWithTag<ImageView>(R.drawable.ic_baseline_help_outline_24)
            == null) {
            // A recycled list may bind the category to another row: the icon leaves the old one.
            (helpIcon.parent as? ViewGroup)?.removeView(helpIcon)
            (holder?.itemView as? ViewGroup)?.addView(helpIcon)
        }
    }

    override fun onClick(v: View?) {
        AlertDialog.Builder(context, R.style.AlertDialog_AppCompat_Help).apply {
            setTitle("音频设置帮助")
            setMessage(R.string.audio_setting_help)
            setPositiveButton("我知道了", null)
        }.create().show()
    }
}
