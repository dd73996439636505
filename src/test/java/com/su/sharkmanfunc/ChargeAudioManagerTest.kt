/*
 * Checks ChargeAudioManager's battery bands, its disconnect clip and the saving of clip levels.
 * Clips are made through SoundPreference, and the playing clip is read back through Host.playing.
 */
package com.su.sharkmanfunc

import android.os.Looper
import app.charge.ChargeAudioManager
import com.su.sharkmanfunc.Host.app
import com.su.sharkmanfunc.SoundPreference.Level
import com.su.sharkmanfunc.SoundPreference.SoundType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChargeAudioManagerTest {
    private val manager = ChargeAudioManager.instance
    private val clips = mutableListOf<SoundPreference>()

    private fun clip(name: String, vararg types: SoundType) =
        SoundPreference(app, "sounds/$name.mp3").apply { types.forEach { addType(it) }; clips += this }

    private fun playing() = Host.playing(manager.getPlayer())

    @Before
    fun setUp() {
        Host.prepare()
        SettingsFragmentCompat.isAudio = true
    }

    @After
    fun tearDown() {
        // addType toggles, so giving each clip every level it still holds takes them all off,
        // which leaves the shared singleton's lists and flags empty for the next test.
        clips.forEach { c -> c.levels().forEach { c.addType(SoundType.values()[it.ordinal]) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun bandsPickTheClipOfTheLevelAndAnEmptyLevelIsSilent() {
        clip("tone_low", SoundType.LOW); clip("tone_mid", SoundType.MEDIUM); clip("tone_high", SoundType.HIGH)
        val expected = mapOf(Level.LOW to "sounds/tone_low.mp3", Level.MEDIUM to "sounds/tone_mid.mp3",
            Level.HIGH to "sounds/tone_high.mp3", Level.FULL to null)
        // Both ends of each band: 0–20 is LOW, 21–70 MEDIUM, 71–99 HIGH and 100 FULL; with no FULL
        // clip, 100 must play nothing.
        val edges = mapOf(0 to Level.LOW, 20 to Level.LOW, 21 to Level.MEDIUM, 70 to Level.MEDIUM,
            71 to Level.HIGH, 99 to Level.HIGH, 100 to Level.FULL)
        for ((percentage, level) in edges) {
            assertEquals(level, ChargeAudioManager.levelForBattery(percentage))
            // Stopping first means each check sees only this percentage's clip, not one left from
            // the last loop turn.
            manager.stopPlayback()
            manager.playForBattery(app, percentage)
            assertEquals("at $percentage", expected[level], playing())
        }
        manager.stopPlayback()
        // With the audio switch off, playLow stays silent even though a LOW clip exists.
        SettingsFragmentCompat.isAudio = false
        manager.playLow(app)
        assertNull(playing())
    }

    @Test
    fun disconnectClipIsNotCutByStopPlayback() {
        // No clip has DISCONNECT yet.
        manager.playDisconnect(app)
        assertFalse("nothing played, so nothing may stay muted", ChargeAudioManager.muted)
        clip("tone_high", SoundType.DISCONNECT)
        manager.playDisconnect(app)
        // stopPlayback right after must leave the disconnect clip playing; after a second of
        // looper time, muted must be clear again.
        manager.stopPlayback()
        assertEquals("sounds/tone_high.mp3", playing())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(ChargeAudioManager.muted)
    }

    @Test
    fun flagsRoundTripAndAClipThatLosesItsLastLevelLeavesThem() {
        val sound = clip("tone_mid", SoundType.LOW, SoundType.FULL)
        // Flags hold Level ordinals, so LOW and FULL give "0 3"; saving runs on other threads,
        // hence settle.
        Host.settle { ChargeAudioManager.flags[sound.flagKey()]?.trim() == "0 3" }
        ChargeAudioManager.saveFlags(app)
        Host.settle { ChargeAudioManager.loadFlags(app)?.get(sound.flagKey()) != null }
        assertArrayEquals(intArrayOf(0, 3), ChargeAudioManager.loadFlags(app)!![sound.flagKey()])
        // Toggling both levels off leaves the clip with none, so its key must leave the flags and
        // playFull must be silent.
        sound.addType(SoundType.LOW)
        sound.addType(SoundType.FULL)
        Host.settle { sound.flagKey() !in ChargeAudioManager.flags }
        manager.stopPlayback()
        manager.playFull(app)
        assertNull(playing())
    }
}
