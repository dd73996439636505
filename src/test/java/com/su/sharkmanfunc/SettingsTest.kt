/*
 * Drives the settings screen, launched as the manifest's launcher through Host.startSettings, and
 * checks each preference. The switches are copied into SettingsFragmentCompat's companion. The
 * service switch starts and stops the service and asks for overlay permission. Also checked are
 * the sound list, its level dialog and the help icon. Each test starts from fresh statics, and
 * values saved in SharedPreferences are read back on a later start.
 */
package com.su.sharkmanfunc

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import app.charge.ChargeAudioManager
import app.charge.OverlayGuard
import app.charge.startup.AppInitializer
import com.su.appcrashhandler.CrashActivityImpl
import com.su.sharkmanfunc.Host.app
import com.su.sharkmanfunc.Host.pref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        Host.prepare()
    }

    private fun prefs() = app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE)

    @Test
    fun appStartSetsContextCrashVideoAndChannelOnlyWhenEnabled() {
        assertTrue(app is App)
        // App's start must store the application context and hand the crash video address on; the
        // channel exists because the enabled check passed then.
        assertEquals(app.applicationContext, App.globalContext)
        assertEquals(app.getString(R.string.b_video_url), CrashActivityImpl.videoUrl())
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(AppInitializer.CHANNEL_ID))
        // Deleted first, so init with a false check can be seen to create nothing.
        notifications.deleteNotificationChannel(AppInitializer.CHANNEL_ID)
        AppInitializer.init(app) { false }
        assertNull(notifications.getNotificationChannel(AppInitializer.CHANNEL_ID))
    }

    @Test
    fun launcherCopiesEachSwitchIntoTheCompanion() {
        // Saved before launch, so the screen must copy them; the two unsaved switches keep their
        // defaults, screenOnOpen off and notOpenOnFull on.
        prefs().edit().putBoolean("charge_is_audio", true).putBoolean("charge_click_close", false)
            .putBoolean("charge_keep_show", true).putBoolean("charge_foreground_service", false).commit()
        Host.startSettings()
        with(SettingsFragmentCompat) {
            assertTrue(isAudio); assertFalse(clickClose); assertTrue(keepShow); assertFalse(foregroundService)
            assertFalse(screenOnOpen); assertTrue(notOpenOnFull)
        }
    }

    @Test
    fun serviceSwitchStartsAndStopsTheServiceAndAsksForOverlay() {
        val controller = Host.startSettings()
        val service = pref<SwitchPreference>(controller, R.string.charge_service)
        val foreground = pref<SwitchPreference>(controller, R.string.charge_foreground_service)
        // Turning the service on starts it and shows a toast with the expected text; lacking
        // overlay permission, it also asks for it.
        service.performClick()
        assertEquals(SharkManChargeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("尚未设置音频"))
        val ask = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        // Only the low 16 bits of the request code are compared, so any bits above them do not
        // matter.
        assertEquals(6666, ask.requestCode and 0xffff)
        // While the service runs, the foreground switch is disabled; it is enabled again once the
        // service stops.
        assertFalse(foreground.isEnabled)
        service.performClick()
        assertEquals(SharkManChargeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(foreground.isEnabled)
    }

    @Test
    fun overlayPermissionIsNotAskedWhenHeld() {
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Host.startSettings()
        pref<SwitchPreference>(controller, R.string.charge_service).performClick()
        // With permission held, no permission screen is opened.
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }

    @Test
    fun optionSwitchesSetTheirValues() {
        val controller = Host.startSettings()
        // Each flip clicks a switch once, reversing its value.
        fun flip(key: Int) = pref<SwitchPreference>(controller, key).performClick()
        flip(R.string.charge_is_audio); flip(R.string.charge_click_close); flip(R.string.charge_screen_on_open)
        flip(R.string.charge_keep_show); flip(R.string.charge_foreground_service); flip(R.string.charge_boot_start)
        with(SettingsFragmentCompat) {
            assertTrue(isAudio); assertFalse(clickClose); assertTrue(screenOnOpen); assertTrue(keepShow); assertFalse(foregroundService)
        }
        // The boot switch has no companion copy, so it is checked in the preferences file.
        assertTrue(prefs().getBoolean("charge_boot_start", false))
        flip(R.string.is_clear_recent)
        val task = app.getSystemService(ActivityManager::class.java).appTasks[0]
        // is_clear_recent acts on the one app task that startSettings gave the device.
        assertTrue(shadowOf(task).isExcludedFromRecents)
        // The full-screen guard: off removes it; on, while the service runs, lays it.
        ShadowSettings.setCanDrawOverlays(true)
        // Set by hand so the switch acts as if the service ran, without starting it.
        SharkManChargeService.isRun = true
        flip(R.string.is_not_open_on_full)
        // notOpenOnFull starts on, so this first flip turns it off and removes the guard.
        assertFalse(SettingsFragmentCompat.notOpenOnFull)
        assertFalse(OverlayGuard.isOverlayAtTop(app))
        flip(R.string.is_not_open_on_full)
        assertTrue(OverlayGuard.isOverlayAtTop(app))
        // Removed so the shared OverlayGuard holds no overlay for the next test.
        OverlayGuard.instance.dismissOverlay(app)
    }

    @Test
    fun soundListHoldsEveryClipAndCountsThem() {
        val controller = Host.startSettings()
        val clips = clips(controller)
        // One entry per file in assets/sounds, titled without folder or extension; sorted so the
        // check does not depend on list order.
        assertEquals(listOf("tone_high", "tone_low", "tone_mid"), clips.map { it.title.toString() }.sorted())
        // The title carries the count in parentheses, which is what startSettings waits for.
        assertEquals("音频列表(3)", pref<Preference>(controller, R.string.sound_list).title)
    }

    private fun clips(controller: ActivityController<MainActivity>) =
        pref<PreferenceGroup>(controller, R.string.charge_sounds).let { g ->
            (0 until g.preferenceCount).map { g.getPreference(it) }.filterIsInstance<SoundPreference>()
        }

    private fun choose(clip: SoundPreference, item: Int) {
        clip.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 0 plays the clip, and row 1 + ordinal toggles that SoundType, as the calls below
        // use.
        dialog.listView.performItemClick(null, item, 0)
    }

    @Test
    fun soundDialogPlaysAndTogglesALevelThatOutlivesThePause() {
        var controller = Host.startSettings()
        SettingsFragmentCompat.isAudio = true
        val clip = clips(controller).first { it.key == "sounds/tone_mid.mp3" }
        choose(clip, 0)
        assertEquals(clip.soundFile(), Host.playing(ChargeAudioManager.instance.getPlayer()))
        choose(clip, 1 + SoundPreference.SoundType.FULL.ordinal)
        assertEquals("满电", clip.summary)
        ChargeAudioManager.instance.playFull(app)
        assertEquals(clip.soundFile(), Host.playing(ChargeAudioManager.instance.getPlayer()))
        // The level must reach the in-memory flags before the screen is left; leaving it must then
        // save the clip's path followed by 3, FULL's ordinal.
        Host.settle { ChargeAudioManager.flags[clip.key] != null }
        controller.pause().stop().destroy()
        Host.settle { prefs().getString("audio_flags", "")!!.contains("sounds/tone_mid.mp3 3") }
        controller = Host.startSettings()
        // A new start must restore FULL from the saved flags and show its text as the summary.
        val again = clips(controller).first { it.key == clip.key }
        assertEquals("满电", again.summary)
        choose(again, 1 + SoundPreference.SoundType.FULL.ordinal)
        // Toggling FULL again removes the clip's last level, leaving an empty summary and a silent
        // playFull.
        assertEquals("", again.summary)
        ChargeAudioManager.instance.stopPlayback()
        ChargeAudioManager.instance.playFull(app)
        assertNull(Host.playing(ChargeAudioManager.instance.getPlayer()))
    }

    @Test
    fun helpIconOpensTheHelpDialog() {
        val controller = Host.startSettings()
        val category = pref<HelpPreferenceCategory>(controller, R.string.charge_sounds)
        // A recycled list binds the category to one row and then to another.
        listOf(LinearLayout(app), LinearLayout(app)).forEach {
            category.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(it))
            assertSame(it, category.helpIcon.parent)
        }
        category.helpIcon.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.audio_setting_help),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
