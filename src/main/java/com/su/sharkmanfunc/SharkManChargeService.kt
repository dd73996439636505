/*
 * A started, unbound service that keeps the battery receiver registered for its whole life and,
 * with notOpenOnFull on, the overlay guard added. onDestroy undoes both and frees the audio
 * player. isRun follows that lifetime, set in onCreate and cleared in onDestroy, so other code can
 * see whether the service runs.
 */
package com.su.sharkmanfunc

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.charge.ChargeAudioManager
import app.charge.OverlayGuard
import app.charge.startup.AppInitializer

/**
 * 充电服务：监听电池广播，在接通电源时打开充电界面。
 */
class SharkManChargeService : Service() {
    companion object {
        var isRun: Boolean = false
    }

    private val receiver = BatteryBroadCastReceiver()

    override fun onCreate() {
        super.onCreate()
        isRun = true
        receiver.register(this)
        if (SettingsFragmentCompat.notOpenOnFull) OverlayGuard.instance.addOverlay(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start from BootBroadcastReceiver on Android O and later needs the foreground notification.
        if (SettingsFragmentCompat.foregroundService) {
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, AppInitializer.CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(this)
            }
            // With foregroundService off, no notification is posted and the service stays a
            // background service.
            startForeground(
                1,
                builder.setSmallIcon(android.R.drawable.ic_lock_idle_charging)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("充电服务运行中")
                    .build()
            )
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate; the overlay is dismissed even if none was added,
        // which does nothing.
        unregisterReceiver(receiver)
        OverlayGuard.instance.dismissOverlay(this)
        ChargeAudioManager.instance.releasePlayer()
        isRun = false
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
