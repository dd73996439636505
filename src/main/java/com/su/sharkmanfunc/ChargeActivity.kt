/*
 * Shows a full-screen, looping charging video over the lock screen with the battery percentage on
 * top. It closes when power is removed or, if the setting allows, when tapped. onCreate finds the
 * views first because setupVideo and adjustLayout use them, then setupWindow registers the
 * activity as the receiver's listener. From then on, level changes redraw the text and a
 * disconnect finishes the activity. Leaving the foreground stops the sound, clears the listener
 * and finishes the activity, so it is never resumed later.
 */
package com.su.sharkmanfunc

import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.charge.ChargeAudioManager
import kotlin.math.ceil

/**
 * 全屏播放充电视频并显示充电信息。
 *
 * @see updateBatteryText 更新电池电量信息
 * @see onPowerDisconnected 断开连接事件处理
 */
class ChargeActivity : AppCompatActivity(), BatteryBroadCastReceiver.BatteryListener {
    lateinit var video: VideoView
    lateinit var info: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge)
        // A tap on the top layout closes the screen through the disconnect path, but only when the
        // click-to-close setting is on.
        findViewById<ConstraintLayout>(R.id.charge_top).setOnClickListener {
            if (SettingsFragmentCompat.clickClose) onPowerDisconnected()
        }
        video = findViewById(R.id.video)
        info = findViewById(R.id.charge_info)
        setupVideo()
        adjustLayout()
        setupWindow()
    }

    override fun onPowerConnected() {}

    /**
     * 断开连接事件处理，当用户移除外部电源时结束本活动。
     */
    override fun onPowerDisconnected() {
        finish()
    }

    /**
     * 电量变化时更新电量文字。
     */
    override fun onBatteryLevelChanged(level: Int) {
        updateBatteryText(level)
    }

    /**
     * 停止充电音效，清除电池监听器，并结束充电界面。
     */
    override fun onStop() {
        super.onStop()
        ChargeAudioManager.instance.stopPlayback()
        // This empties the receiver's single listener slot, whatever it currently holds.
        BatteryBroadCastReceiver.clearListener()
        finish()
    }

    /**
     * 修改系统界面的行为，包括解锁屏幕、保持屏幕亮起和隐藏状态栏。
     */
    fun setupWindow() {
        BatteryBroadCastReceiver.setListener(this)
        // 唤醒屏幕，隐藏状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or if (SettingsFragmentCompat.keepShow)
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON else 0)
        window.decorView.apply {
            systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * 设定充电信息，播放充电视频，并播放对应电量的充电音效。
     */
    fun setupVideo() {
        val typeface: Typeface =
            Typeface.createFromAsset(assets,"fonts/bshark_bold.ttf")
        info.typeface = typeface
        // The level comes from the receiver's last broadcast and is 0 if none has arrived yet. A
        // LOW level picks the regular video, and any other level picks the quick-charge one.
        val level: Int = BatteryBroadCastReceiver.getBatteryLevel()
        updateBatteryText(level)
        video.setVideoURI(
            Uri.parse("android.resource://$packageName/"
                    + if (ChargeAudioManager.levelForBattery(level)
                == SoundPreference.Level.LOW) {
                R.raw.wired_charge_video_h264_baseline
            } else {
                R.raw.wired_quick_charge_video_h264_baseline
            }
        ))
        // VideoView 循环播放视频
        video.setOnCompletionListener(LoopOnCompletionListener(video))
        video.setOnErrorListener { _, what, extra ->
            Toast.makeText(this, "播放发生错误 what=$what extra=$extra",
                Toast.LENGTH_LONG).show()
            // Returning false marks the error as not handled by this listener.
            false
        }
        video.start()
        ChargeAudioManager.instance
            .playForBattery(applicationContext, level)
    }

    /**
     * 更新界面组件中的电池电量文字信息。
     *
     * @param level 当前电池电量
     */
    fun updateBatteryText(level: Int) {
        // For level 85 the text is "85%" and the span covers index 2 to 3, so only the percent
        // sign is drawn at 15 dp.
        val batteryText: String = "$level%"
        val styledText = SpannableString(batteryText).apply {
            setSpan(
                AbsoluteSizeSpan(15, true),
                batteryText.length - 1, batteryText.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        info.text = styledText
    }

    /**
     * 根据分辨率调整视频的缩放和充电信息的纵向位置。
     */
    fun adjustLayout() {
        val width: Int = resources.displayMetrics.widthPixels
        val height: Int = resources.displayMetrics.heightPixels
        val ratio: Float = (height.toFloat() / width.toFloat())
        video.layoutParams = video.layoutParams.apply {
            // The video becomes a square sized to the longer screen side. On a 1080 x 2340 screen
            // the ratio is about 2.17, so both sides are 2340 and the square overflows the width.
            if (1.0f < ratio) {
                this.height = height
                this.width = (height.toFloat() / 1.0f).toInt()
            } else {
                this.width = width
                this.height = (width.toFloat() * 1.0f).toInt()
            }
        }
        (info.layoutParams as ConstraintLayout.LayoutParams).apply {
            val textSize: Float = info.textSize
            val fontMetrics: Paint.FontMetrics = Paint().apply {
                this.textSize = textSize
            }.fontMetrics
            // Text height is the top-to-descent span rounded up, plus the text size. With a 100 px
            // size and a span of 117 that is 217, and on a 2340 px tall screen the bias becomes
            // 0.153 - 217 / 2340 / 4, about 0.130.
            val textHeight: Int =
                (ceil(fontMetrics.descent - fontMetrics.top) + textSize).toInt()
            verticalBias = 0.153f - textHeight * 1.0f / height / 4
        }
    }
}
