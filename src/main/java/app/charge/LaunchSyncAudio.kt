package app.charge

import O0ao0oO000.Oo00o.g0
import com.su.sharkmanfunc.SoundPreference

import kotlinx.coroutines.withContext

object LaunchSyncAudio {

    /**
     * Updates the manager's flags from pre inside withContext and suspends until that finishes.
     */
    suspend fun launchSyncAudio(manager: ChargeAudioManager, pre: SoundPreference) {
        withContext(g0.O00oO()) {
            manager.updateFlags(pre)
        }
    }
}
