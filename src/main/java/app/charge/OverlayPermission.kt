/*
 * Checks and requests permission to draw over other apps. canDrawOverlays treats releases below
 * API 23 as always granted. requestOverlayPermission opens the system settings screen for this
 * package only when that check fails.
 */
package app.charge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.fragment.app.Fragment

class OverlayPermission {

    fun canDrawOverlays(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < 23) {
            true
        } else {
            Settings.canDrawOverlays(context)
        }
    }

    fun requestOverlayPermission(fragment: Fragment) {
        if (!canDrawOverlays(fragment.requireContext())) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + fragment.requireContext().packageName)
            )
            // The result comes back to the fragment's onActivityResult with request code 6666.
            fragment.startActivityForResult(intent, 6666)
        }
    }

    companion object {
        val instance: OverlayPermission by lazy { OverlayPermission() }
    }
}
