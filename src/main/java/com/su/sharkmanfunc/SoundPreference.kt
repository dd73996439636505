package com.su.sharkmanfunc

import android.content.Context
import androidx.preference.Preference
import app.charge.ChargeAudioManager
import java.util.EnumSet

/**
 * 音频列表中的一个音频，对应 assets/sounds 下的一个文件。
 */
class SoundPreference(context: Context, private val soundFile: String) : Preference(context) {

    /**
     * The battery bands of ChargeAudioManager and the disconnect sound.
     */
    enum class Level { LOW, MEDIUM, HIGH, FULL, DISCONNECT }

    /**
     * In the order of Level: the saved flags are Level ordinals and are read back as SoundType
     * indexes.
     */
    enum class SoundType(val flag: String) {
        LOW("低电量"), MEDIUM("中电量"), HIGH("高电量"), FULL("满电"), DISCONNECT("断开连接")
    }

    private val types: EnumSet<SoundType> = EnumSet.noneOf(SoundType::class.java)

    init {
        // The saved levels are looked up by the preference key.
        key = soundFile
    }

    fun soundFile(): String = soundFile

    fun flagKey(): String = key

    @Synchronized
    fun levels(): List<Level> = types.map { Level.values()[it.ordinal] }

    /**
     * Gives the clip the type, or takes it off when the clip already has it, and keeps
     * ChargeAudioManager's level lists and saved flags in step.
     */
    fun addType(type: SoundType) {
        synchronized(this) {
            if (!types.remove(type)) types.add(type)
        }
        ChargeAudioManager.instance.updateFlags(this)
        ChargeAudioManager.saveSoundFlags(this)
    }

    fun updateTypes() {
        summary = synchronized(this) { types.joinToString(" ") { it.flag } }
    }

    override fun onAttached() {
        super.onAttached()
        // Shows the levels restored from the saved flags.
        updateTypes()
    }

    /**
     * Plays the clip once, whatever its levels and the audio switch.
     */
    fun play() {
        val afd = context.assets.openFd(soundFile)
        ChargeAudioManager.instance.getPlayer()?.run {
            reset()
            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            prepareAsync()
        }
    }
}
