/*
 * Plays a randomly chosen asset clip for a battery-level band and records which bands each sound
 * is assigned to. The companion keeps a string map from a sound's flag key to its level ordinals:
 * saveSoundFlags fills it on IO threads, saveFlags writes it as "key value" lines into the app's
 * default preferences file, and loadFlags parses those lines back into ordinal arrays. Each
 * instance lazily builds one MediaPlayer and keeps a per-level list of clip paths that updateFlags
 * maintains. Playback resets the player, sets a data source and prepares asynchronously, and the
 * prepared listener then starts it. The muted flag lets a disconnect clip keep playing through
 * calls to stopPlayback.
 */
package app.charge

import android.content.Context
import android.media.MediaPlayer
import com.su.sharkmanfunc.R
import com.su.sharkmanfunc.SettingsFragmentCompat
import com.su.sharkmanfunc.SoundPreference
import com.su.sharkmanfunc.SoundPreference.Level
import com.su.sharkmanfunc.SoundPreference.Level.DISCONNECT
import com.su.sharkmanfunc.SoundPreference.Level.FULL
import com.su.sharkmanfunc.SoundPreference.Level.HIGH
import com.su.sharkmanfunc.SoundPreference.Level.LOW
import com.su.sharkmanfunc.SoundPreference.Level.MEDIUM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChargeAudioManager {
    companion object {
        /**
         * The instance is created on first access, and lazy's default mode synchronizes that
         * creation.
         */
        val instance: ChargeAudioManager by lazy { ChargeAudioManager() }

        val flags: HashMap<String, String> by lazy { HashMap<String, String>() }

        /**
         * The bands use inclusive ranges, so 15 gives LOW, 21 gives MEDIUM and 85 gives HIGH,
         * while 100 and any value outside 0..99, such as -1 or 120, fall to FULL.
         */
        fun levelForBattery(percentage: Int): SoundPreference.Level {
            return when {
                percentage in 0..20 -> SoundPreference.Level.LOW
                percentage in 21..70 -> SoundPreference.Level.MEDIUM
                percentage in 71..99 -> SoundPreference.Level.HIGH
                else -> SoundPreference.Level.FULL
            }
        }

        // Set while the disconnect sound plays so that stopPlayback() does not cut it off.
        var muted = false

        fun saveSoundFlags(sound: SoundPreference) {
            // The map is only touched through the locked helpers below, so this work can run on an
            // IO thread.
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    // Each ordinal is followed by a space. A sound with no levels loses its entry
                    // rather than storing an empty string.
                    if (sound.levels().size > 0) {
                        val builder = StringBuilder()
                        sound.levels().forEach {
                            builder.append(it.ordinal)
                            builder.append(" ")
                        }
                        builder.removeSuffix(" ")
                        putFlagEntry(
                            sound.flagKey().toString(),
                            builder.toString()
                        )
                    } else {
                        removeFlagEntry(sound.flagKey().toString())
                    }
                }
            }
        }

        /**
         * Both writers lock the companion, because saveSoundFlags calls them from IO threads.
         */
        @Synchronized
        fun putFlagEntry(key: String, value: String) {
            flags[key] = value
        }

        @Synchronized
        fun removeFlagEntry(key: String) {
            flags.remove(key)
        }

        /**
         * Writes every entry as one "key value" line under the audio_flags string key, in the same
         * packageName_preferences file that loadFlags reads. apply() commits to disk
         * asynchronously.
         */
        fun saveFlags(context: Context) {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    val builder = StringBuilder()
                    // Copied under the companion's lock, as saveSoundFlags may be writing meanwhile.
                    synchronized(ChargeAudioManager) { flags.entries.toList() }.forEach {
                        builder.append(it.key)
                        builder.append(" ")
                        builder.append(it.value)
                        builder.append("\n")
                    }
                    builder.removeSuffix("\n")
                    val sharedPreference =
                        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
                    sharedPreference.edit().apply {
                        putString(
                            context.getString(R.string.audio_flags),
                            builder.toString()
                        )
                        apply()
                    }
                }
            }
        }

        // Each stored line holds a key followed by space-separated level ordinals.
        fun loadFlags(context: Context): HashMap<String, IntArray>? {
            val sharedPreference =
                context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

            // When nothing is stored, the empty default yields no lines, so the result is an empty
            // map rather than null.
            sharedPreference.getString(context.getString(R.string.audio_flags), "")?.let {
                val flagMap = HashMap<String, IntArray>()
                val params = it.reader().readLines()
                    .iterator()
                while (params.hasNext()) {
                    // The first token is the key and the rest are ordinals, so a key cannot
                    // contain a space. Blank tokens are skipped: "k 0 3 " splits into k, 0, 3 and
                    // an empty token, and yields [0, 3]. A non-numeric token makes toInt throw.
                    val tokens = params.next().split(" ")
                    val ordinals = ArrayList<Int>()

                    (1..tokens.lastIndex).forEach { i ->
                        val token = tokens[i].trim()
                        if (token != "") ordinals.add(token.toInt())
                    }

                    // A key that appears again on a later line overwrites the earlier entry.
                    flagMap[tokens[0]] = ordinals.toIntArray()
                }

                return flagMap
            }

            return null
        }
    }

    /**
     * getPlayer creates this on demand and releasePlayer clears it, so the next use builds a fresh
     * player.
     */
    private var player: MediaPlayer? = null

    /**
     * Preparation is asynchronous, so playback starts in the prepared callback. Completion clears
     * muted so that stopPlayback works again after the disconnect clip.
     */
    fun createPlayer() =
        MediaPlayer().apply {
            setOnPreparedListener {
                start()
            }
            setOnCompletionListener {
                muted = false
            }
        }

    fun getPlayer() = player ?: run {
        player = createPlayer()
        player
    }

    /**
     * Holds the asset paths of the clips assigned to each level. playLevel picks among them and
     * updateFlags edits them, and a level with no entry here reads as null and plays nothing.
     */
    private val flagsByLevel: Map<Level, MutableList<String>> = mapOf(
        LOW to mutableListOf<String>(),
        MEDIUM to mutableListOf<String>(),
        HIGH to mutableListOf<String>(),
        FULL to mutableListOf<String>(),
        DISCONNECT to mutableListOf<String>()
    )

    /**
     * Does nothing while audio is off in settings, which leaves the player alive. When no player
     * exists yet, getPlayer first creates one and it is then released.
     */
    fun releasePlayer() {
        getPlayer()?.takeIf {
            SettingsFragmentCompat.isAudio
        }?.let {
            stopPlayback()
            it.release()
            player = null
        }
    }

    fun stopPlayback() {
        // While muted is set, the disconnect clip keeps playing.
        if (!muted) getPlayer()?.stop()
    }

    /**
     * Uses the same bands as levelForBattery.
     */
    fun playForBattery(context: Context, percentage: Int) {
        getPlayer()?.let {
            when {
                percentage in 0..20 -> {
                    playLow(context)
                }

                percentage in 21..70 -> {
                    playMedium(context)
                }

                percentage in 71..99 -> {
                    playHigh(context)
                }

                else -> {
                    playFull(context)
                }
            }
        }
    }

    fun playDisconnect(context: Context) {
        // This is set before playback, and only when a clip will play, so that a stopPlayback()
        // during the disconnect clip is ignored. The completion listener clears it.
        muted = SettingsFragmentCompat.isAudio && flagsByLevel[DISCONNECT]?.isNotEmpty() == true
        playLevel(
            context = context,
            level = Level.DISCONNECT
        )
    }

    fun playLow(context: Context) {
        playLevel(
            context = context,
            level = LOW
        )
    }

    fun playMedium(context: Context) {
        playLevel(
            context = context,
            level = MEDIUM
        )
    }

    fun playHigh(context: Context) {
        playLevel(
            context = context,
            level = HIGH
        )
    }

    fun playFull(context: Context) {
        playLevel(
            context = context,
            level = Level.FULL
        )
    }

    /**
     * Returns true when no level has a clip, including before any call to updateFlags.
     */
    fun allClipsEmpty(): Boolean {
        return flagsByLevel.entries.all {
            it.value.isEmpty()
        }
    }

    /**
     * Locks the instance. For example, a sound moved from LOW to HIGH is removed from the LOW list
     * and appended to HIGH, and a level it already holds keeps a single copy.
     */
    @Synchronized
    fun updateFlags(sound: SoundPreference) {
        flagsByLevel.entries.forEach {
            // A file is first dropped from every level that the sound no longer selects. It is
            // then added, once, to each selected level.
            if (it.value.contains(sound.soundFile())) {
                if (!sound.levels().contains(it.key)) {
                    it.value.remove(sound.soundFile())
                }
            }
        }

        sound.levels().forEach {
            flagsByLevel[it]?.takeIf { list -> !list.contains(sound.soundFile()) }?.add(sound.soundFile())
        }
    }

    /**
     * Does nothing when audio is off or the level has no clips.
     */
    fun playLevel(context: Context, level: Level) {
        getPlayer()
            ?.takeIf {
                SettingsFragmentCompat.isAudio
            }?.let { player ->
                flagsByLevel[level]
                    ?.takeIf {
                        it.size > 0
                    }?.let { options ->
                        player.reset()
                        // After reset returns the player to its idle state, one clip is chosen
                        // uniformly from the level's list and opened as an asset file descriptor.
                        val clip = options[options.indices.random()]
                        val afd = context.assets.openFd(clip)
                        player.setDataSource(
                            afd.fileDescriptor,
                            afd.startOffset,
                            afd.length
                        )
                        // The descriptor is closed once setDataSource has returned. prepareAsync
                        // then leads to the prepared listener, which starts playback.
                        afd.close()
                        player.prepareAsync()
                    }
            }
    }
}
