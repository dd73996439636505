/*
 * Answers on each call whether the keyguard is locked, read from KeyguardManager.
 */
package app.charge.core

import android.app.KeyguardManager
import android.content.Context

object ScreenLock {
    fun isLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
}
