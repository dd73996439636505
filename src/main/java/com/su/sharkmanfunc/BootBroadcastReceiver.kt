/*
 * After boot, starts SharkManChargeService if the boot-start preference is on. It reads that
 * preference from the app's default shared preferences file and treats a missing value as off.
 */
package com.su.sharkmanfunc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && context != null) {
            context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.charge_boot_start), false).also {
                if (it) {
                    // From Android O a background app must use startForegroundService, and the
                    // service is then expected to call startForeground soon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(
                            Intent(context, SharkManChargeService::class.java))
                    } else {
                        context.startService(Intent(context, SharkManChargeService::class.java))
                    }
                }
            }
        }
    }
}
