package com.su.sharkmanfunc

import android.app.ActivityManager
import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import androidx.preference.Preference
import app.charge.ChargeAudioManager
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The host's part of the tests and of the start: what a device would do. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, while IO threads finish their work, until [done] holds. */
    fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /** Gives the device one app task and starts the launcher activity; waits for the sound list. */
    fun startSettings(): ActivityController<MainActivity> {
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setAppTasks(listOf(ShadowAppTask.newInstance()))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<MainActivity>, launch
        ).setup()
        settle { pref<Preference>(controller, R.string.sound_list).title.endsWith(")") }
        return controller
    }

    fun <T : Preference> pref(controller: ActivityController<MainActivity>, key: Int): T =
        settings(controller).findPreference<T>(app.getString(key))!!

    fun settings(controller: ActivityController<MainActivity>) =
        controller.get().supportFragmentManager.fragments[0] as SettingsFragmentCompat

    /**
     * A fresh start: the app's statics as a new process has them, and a media player stand-in that
     * knows every clip, told apart by its offset in the APK.
     */
    fun prepare() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        DataSource.setFileDescriptorTransform { _, offset -> offset.toString() }
        ChargeAudioManager.muted = false
        SharkManChargeService.isRun = false
    }

    /** The clip that the player is playing, or null. */
    fun playing(player: MediaPlayer?): String? {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(player)
        if (shadow.state != ShadowMediaPlayer.State.STARTED) return null
        return app.assets.list("sounds")!!.map { "sounds/$it" }.firstOrNull {
            app.assets.openFd(it).use { fd -> DataSource.toDataSource(fd.startOffset.toString()) } == shadow.dataSource
        }
    }
}
