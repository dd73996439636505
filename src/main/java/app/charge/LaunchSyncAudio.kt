package app.charge

import com.su.sharkmanfunc.SoundPreference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LaunchSyncAudio {

    /**
     * Updates the manager's flags from sound inside withContext and suspends until that finishes.
     */
    suspend fun launchSyncAudio(manager: ChargeAudioManager, sound: SoundPreference) {
        withContext(Dispatchers.IO) {
            manager.updateFlags(sound)
        }
    }
}
