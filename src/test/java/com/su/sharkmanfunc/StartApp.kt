package com.su.sharkmanfunc

import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn -q test -Dtest=StartApp`. Robolectric is the device: it starts the launcher
 * activity that the manifest names and prints the settings screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val controller = Host.startSettings()
        println(controller.get().title)
        show(Host.settings(controller).preferenceScreen, "")
    }

    private fun show(group: PreferenceGroup, indent: String) {
        for (i in 0 until group.preferenceCount) {
            val p = group.getPreference(i)
            val state = (p as? TwoStatePreference)?.let { if (it.isChecked) " [开]" else " [关]" } ?: ""
            val enabled = if (p.isEnabled || p is PreferenceGroup) "" else " (不可用)"
            val summary = p.summary?.takeIf { it.isNotEmpty() }?.let { " - $it" } ?: ""
            println("$indent${p.title}$state$enabled$summary")
            if (p is PreferenceGroup) show(p, "$indent  ")
        }
    }
}
