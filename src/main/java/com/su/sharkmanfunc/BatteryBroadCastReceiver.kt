/*
 * Receives power, battery and screen-on broadcasts and turns them into charging-screen launches, a
 * disconnect sound and listener callbacks. The companion keeps one process-wide listener and the
 * last battery level. ChargeActivity installs itself as the listener and reads that level when it
 * starts, so it sees 0 until the first battery broadcast arrives. Both power-connected and
 * screen-on open ChargeActivity as a new task kept out of recents.
 */
package com.su.sharkmanfunc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.charge.ChargeAudioManager
import app.charge.OverlayGuard
import app.charge.core.ScreenLock

/**
 * 监听电池变化的广播接收器。
 */
class BatteryBroadCastReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Holds one listener at a time: setListener replaces any earlier one, and clearListener
         * drops whichever is set.
         */
        private var listener: BatteryListener? = null
        private var batteryLevel: Int = 0

        fun getBatteryLevel(): Int = batteryLevel

        fun setListener(newListener: BatteryListener) {
            listener = newListener
        }

        fun clearListener() {
            listener = null
        }
    }

    /**
     * 注册电源连接、断开、电量变化和亮屏广播。
     *
     * @param context context
     */
    fun register(context: Context) {
        context.registerReceiver(this, IntentFilter().apply {
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            // Battery-changed is a sticky broadcast, so registering for it also delivers the
            // current battery state at once.
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
        })
    }

    /**
     * 根据广播的 action 通知监听器、播放断开音效或启动充电界面。
     *
     * @param context context
     * @param intent intent
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> {
                    if (!SettingsFragmentCompat.screenOnOpen) return
                    // On screen-on, the charging screen opens only when the setting is on, the
                    // keyguard is up and the device is charging.
                    if (!ScreenLock.isLocked(context)) return
                    if (OverlayGuard.isCharging(context)) {
                        context.startActivity(Intent(context, ChargeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
                    }
                }
                Intent.ACTION_POWER_CONNECTED -> {
                    // Launches unless "do not open over a full-screen app" is on and such an app is
                    // on top. The listener hears of it before the launch.
                    if (!SettingsFragmentCompat.notOpenOnFull
                        || !OverlayGuard.isOverlayAtTop(context)) {
                        listener?.onPowerConnected()
                        context.startActivity(Intent(context, ChargeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
                    }
                }
                Intent.ACTION_POWER_DISCONNECTED -> {
                    listener?.onPowerDisconnected()
                    ChargeAudioManager.instance.playDisconnect(context)
                }
                Intent.ACTION_BATTERY_CHANGED -> {
                    // Bundle.getInt gives 0 for a missing key, so this returns early only when the
                    // intent has no extras at all. The scale read only adds the same need for
                    // extras, and the level is stored as given.
                    val level: Int = intent.extras?.getInt(BatteryManager.EXTRA_LEVEL) ?: return
                    intent.extras?.getInt(BatteryManager.EXTRA_SCALE)?.let {
                        batteryLevel = level
                        listener?.onBatteryLevelChanged(level)
                    }
                }
            }
        }
    }

    /**
     * 定义接口，监听电池状态的变化。
     */
    interface BatteryListener {
        fun onPowerDisconnected()
        fun onPowerConnected()
        fun onBatteryLevelChanged(level: Int)
    }

}
