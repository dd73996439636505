/*
 * Keeps at most one 1x1 overlay window, which takes no focus or touch, and uses it to tell whether
 * a full-screen app is on top; it also reads whether the battery is charging. addOverlay must run
 * before isOverlayAtTop can return true. dismissOverlay removes and clears the same view, so add
 * and dismiss can repeat in pairs.
 */
package app.charge

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.BatteryManager
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * A 1x1 transparent overlay at the top left. Its top on screen is 0 only while a full-screen app
 * hides the status bar, which tells that such an app is on top.
 */
class OverlayGuard {
    /**
     * Non-null exactly while the view is added to the window manager; set only after addView
     * succeeds and cleared after removeView.
     */
    private var overlay: View? = null

    fun addOverlay(context: Context) {
        // A second call while an overlay exists adds nothing, and without the overlay permission
        // no window is added.
        if (overlay != null || !OverlayPermission.instance.canDrawOverlays(context)) return
        val view = View(context.applicationContext)
        @Suppress("DEPRECATION")
        val params = WindowManager.LayoutParams(
            1, 1,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSPARENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        windowManager(context).addView(view, params)
        overlay = view
    }

    fun dismissOverlay(context: Context) {
        overlay?.let {
            windowManager(context).removeView(it)
            overlay = null
        }
    }

    private fun windowManager(context: Context) =
        context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    companion object {
        val instance: OverlayGuard by lazy { OverlayGuard() }

        fun isOverlayAtTop(context: Context): Boolean {
            // With no overlay added, the answer is false.
            val view = instance.overlay ?: return false
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return location[1] == 0
        }

        fun isCharging(context: Context): Boolean {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything; with none, status is null and the result is false.
            val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        }
    }
}
