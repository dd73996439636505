/*
 * Runs the charge service, its receivers and the charge screen on Robolectric, idling the main
 * looper after each broadcast. setUp resets the statics and sets every switch to a known value.
 * tearDown destroys the service only while isRun shows it alive, since a second destroy would
 * unregister the receiver again.
 */
package com.su.sharkmanfunc

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.charge.ChargeAudioManager
import app.charge.OverlayGuard
import app.charge.startup.AppInitializer
import com.su.sharkmanfunc.Host.app
import com.su.sharkmanfunc.SoundPreference.SoundType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ChargeTest {
    private val service = Robolectric.buildService(SharkManChargeService::class.java)

    @Before
    fun setUp() {
        Host.prepare()
        with(SettingsFragmentCompat) {
            isAudio = true; clickClose = true; screenOnOpen = false; keepShow = false
            notOpenOnFull = true; foregroundService = true
        }
    }

    @After
    fun tearDown() {
        if (SharkManChargeService.isRun) service.destroy()
    }

    /**
     * Scale is fixed at 100, so the level passed is the percentage itself.
     */
    private fun battery(level: Int, status: Int = BatteryManager.BATTERY_STATUS_CHARGING) =
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)

    private fun send(intent: Intent) {
        // Battery changes go out sticky, so registerReceiver(null, …) reads such as
        // OverlayGuard.isCharging see the latest one; other actions are plain broadcasts.
        if (intent.action == Intent.ACTION_BATTERY_CHANGED) app.sendStickyBroadcast(intent) else app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started activity from the queue, so each call consumes one start; null when
     * nothing was started.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun serviceRegistersPostsItsNotificationAndCleansUp() {
        // Without overlay permission addOverlay adds nothing and isOverlayAtTop would be false.
        ShadowSettings.setCanDrawOverlays(true)
        service.create().startCommand(0, 1)
        assertTrue(SharkManChargeService.isRun)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BatteryBroadCastReceiver })
        assertEquals(AppInitializer.CHANNEL_ID, shadowOf(service.get()).lastForegroundNotification.channelId)
        // On Robolectric the overlay's top is 0, so the guard reads as if a full-screen app were
        // on top.
        assertTrue(OverlayGuard.isOverlayAtTop(app))
        service.destroy()
        assertFalse(SharkManChargeService.isRun)
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BatteryBroadCastReceiver })
        assertFalse(OverlayGuard.isOverlayAtTop(app))
    }

    @Test
    fun connectOpensTheChargeScreenWhichFollowsTheBatteryAndClosesOnDisconnect() {
        val low = SoundPreference(app, "sounds/tone_low.mp3").apply { addType(SoundType.LOW) }
        val bye = SoundPreference(app, "sounds/tone_high.mp3").apply { addType(SoundType.DISCONNECT) }
        service.create()
        // Sent before connecting, so the screen started by the connect shows 15% and plays the LOW
        // clip, 15 being in the LOW band.
        send(battery(15))
        send(Intent(Intent.ACTION_POWER_CONNECTED))
        // Built from the intent that the connect started, so the activity gets the extras set for
        // it.
        val screen = Robolectric.buildActivity(ChargeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = screen.get()
        assertEquals("15%", activity.info.text.toString())
        assertTrue(shadowOf(activity.video).videoURIString.endsWith("/${R.raw.wired_charge_video_h264_baseline}"))
        assertEquals(low.soundFile(), Host.playing(ChargeAudioManager.instance.getPlayer()))
        // A later battery change must update the open screen.
        send(battery(80))
        assertEquals("80%", activity.info.text.toString())
        send(Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertTrue(activity.isFinishing)
        assertEquals(bye.soundFile(), Host.playing(ChargeAudioManager.instance.getPlayer()))
        // Toggles both levels off, so the shared manager keeps no clip for later tests.
        low.addType(SoundType.LOW); bye.addType(SoundType.DISCONNECT)
    }

    @Test
    fun connectOpensNothingWhileAFullScreenAppIsOnTop() {
        // With permission, the overlay added in onCreate sits at top 0, so the connect counts as a
        // full-screen app on top and opens nothing.
        ShadowSettings.setCanDrawOverlays(true)
        service.create()
        send(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNull(opened())
        // With the option off, the same connect opens the charge screen, even though the overlay
        // is still there.
        SettingsFragmentCompat.notOpenOnFull = false
        send(Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals(ChargeActivity::class.java.name, opened())
    }

    @Test
    fun screenOnOpensTheChargeScreenOnlyWhileLockedAndCharging() {
        SettingsFragmentCompat.screenOnOpen = true
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        service.create()
        // Three screen-on tries follow: unlocked, locked but discharging, then locked and
        // charging; only the last may open the screen.
        send(battery(50))
        send(Intent(Intent.ACTION_SCREEN_ON))
        assertNull(opened())
        keyguard.setKeyguardLocked(true)
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING))
        send(Intent(Intent.ACTION_SCREEN_ON))
        assertNull(opened())
        send(battery(50))
        send(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(ChargeActivity::class.java.name, opened())
    }

    @Test
    fun chargeScreenPicksItsVideoClosesOnTapAndKeepsTheScreenOnWhenSet() {
        // Battery at 90 before the screen opens; the screen must then choose the quick-charge
        // video.
        BatteryBroadCastReceiver().onReceive(app, battery(90))
        SettingsFragmentCompat.clickClose = false
        SettingsFragmentCompat.keepShow = true
        var screen = Robolectric.buildActivity(ChargeActivity::class.java).setup()
        assertTrue(shadowOf(screen.get().video).videoURIString.endsWith("/${R.raw.wired_quick_charge_video_h264_baseline}"))
        assertTrue(screen.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        screen.get().findViewById<View>(R.id.charge_top).performClick()
        assertFalse(screen.get().isFinishing)
        // With clickClose off a tap keeps the screen, but stopping it must still finish it.
        screen.pause().stop()
        assertTrue(screen.get().isFinishing)
        SettingsFragmentCompat.clickClose = true
        screen = Robolectric.buildActivity(ChargeActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.charge_top).performClick()
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun bootStartsTheServiceOnlyWithBootStartOn() {
        val prefs = app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        prefs.edit().putBoolean(app.getString(R.string.charge_boot_start), true).commit()
        // A locked-boot broadcast must not start the service, even with the switch on.
        BootBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(SharkManChargeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
