package app.charge

import com.su.sharkmanfunc.SoundPreference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LaunchSyncAudio {

    /**
     * Updates the manager's flags from pre inside withContext and suspends until that finishes.
     */
    suspend fun launchSyncAudio(manager: ChargeAudioManager, pre: SoundPreference) {
        withContext(Dispatchers.IO) {
            manager.updateFlags(pre)
        }
    }
}
