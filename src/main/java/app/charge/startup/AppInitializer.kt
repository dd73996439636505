/*
 * Creates the low-importance notification channel that the charge service's foreground
 * notification posts to, when the app enables it.
 */
package app.charge.startup

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object AppInitializer {
    /** The channel of the charge service's foreground notification. */
    const val CHANNEL_ID = "charge_service"

    fun init(application: Application, enabled: () -> Boolean) {
        // Channels exist only from Android O, so earlier releases skip this, as does a false
        // enabled check.
        if (!enabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "充电服务", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
