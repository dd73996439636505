/*
 * Builds the charge settings screen from pre_settings, copies each switch's state into the
 * companion-object flags and keeps those flags current through click listeners. The service switch
 * starts or stops SharkManChargeService and locks the foreground switch while the service runs.
 * Sound entries are read from the mp3 files under assets/sounds in a flow on the IO dispatcher and
 * added to the sound category as they arrive. Tapping an entry opens a shared dialog that either
 * plays the clip or tags it with a SoundType, and the tags are saved through
 * ChargeAudioManager.saveFlags each time the fragment pauses.
 */
package com.su.sharkmanfunc

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.charge.ChargeAudioManager
import app.charge.LaunchSyncAudio
import app.charge.OverlayGuard
import app.charge.OverlayPermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment itself is the click listener only for the SoundPreference entries made in
 * initSounds; every switch gets its own listener.
 */
class SettingsFragmentCompat : PreferenceFragmentCompat() ,Preference.OnPreferenceClickListener{


    /**
     * Each block looks up a switch by a string-resource key, and a key missing from the XML gives
     * null, so that block is skipped. initSounds runs last.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pre_settings, rootKey)

        val serviceSettingsPreference =
            findPreference<SwitchPreference>(getString(R.string.charge_service))

        val foregroundSettingsPreference = findPreference<SwitchPreference>(getString(R.string.charge_foreground_service))

        //服务启动禁止修改前台服务
        foregroundSettingsPreference?.run {
            // The switch is locked while the service is running, and the service switch's listener
            // changes this again on every toggle.
            isEnabled = !SharkManChargeService.isRun
            foregroundService = isChecked
            // Returning true marks the click as handled. foregroundService is read again from isChecked
            // on every click.
            setOnPreferenceClickListener{ preference ->

                (preference as? SwitchPreference)?.let{
                    foregroundService = isChecked
                }
                true
            }
        }
        //设置启动监听器
        serviceSettingsPreference?.run {
            // The switch shows whether the service is running now, not the last stored value.
            isChecked = SharkManChargeService.isRun
            setOnPreferenceClickListener{ preference ->
                if (preference is SwitchPreference) {
                    val intent = Intent(App.globalContext, SharkManChargeService::class.java)
                    // By the time the listener runs, the switch has already toggled, so true means
                    // the user has just turned the service on.
                    if(preference.isChecked) {
                        //这里防止有人一直开启的服务而没有音频，导致听不到声音
                        if (ChargeAudioManager.instance.allClipsEmpty()) {
                            Toast.makeText(
                                this@SettingsFragmentCompat.requireContext(),
                                "服务已启动，但尚未设置音频(拉到下方设置)，因此无论什么状态都不会发声。",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                        // The service needs the overlay permission to open the charge screen from
                        // the background and to lay the full-screen guard.
                        OverlayPermission.instance.requestOverlayPermission(this@SettingsFragmentCompat)
                        // The service is started even when the toast above has warned that no
                        // clips are set.
                        this@SettingsFragmentCompat.requireActivity().startService(intent)
                    }else{
                        this@SettingsFragmentCompat.requireActivity().stopService(intent)
                    }
                    // The foreground switch is unlocked only while the service switch is off,
                    // which matches the setup above.
                    foregroundSettingsPreference?.isEnabled = !preference.isChecked
                }

                true
            }
        }


        // This switch and the next three follow one pattern: the companion flag is set from the
        // stored state, and then a shared listener object copies isChecked into it on each click.
        val isAudioPreference =
            findPreference<SwitchPreference>(getString(R.string.charge_is_audio))
        isAudioPreference?.run {
            isAudio = isChecked
            setOnPreferenceClickListener (IsAudioListener)
        }

        val clickClosePreference =
            findPreference<SwitchPreference>(getString(R.string.charge_click_close))
        clickClosePreference?.run {
            clickClose = isChecked
            setOnPreferenceClickListener(ClickCloseListener)
        }

        val screenOnOpenPreference =
            findPreference<SwitchPreference>(getString(R.string.charge_screen_on_open))
        screenOnOpenPreference?.run {
            screenOnOpen = isChecked
            setOnPreferenceClickListener(ScreenOnOpenListener)
        }

        val keepShowPreference =
            findPreference<SwitchPreference>(getString(R.string.charge_keep_show))
        keepShowPreference?.run {
            keepShow = isChecked
            setOnPreferenceClickListener(KeepShowListener)
        }

        val isClearRecentPreference =
            findPreference<SwitchPreference>(getString(R.string.is_clear_recent))
        // setExcludeFromRecents is applied to the first entry of appTasks both now and on every
        // click, so the recents entry follows the switch.
        isClearRecentPreference?.run {
            // 初始设置
            (this@SettingsFragmentCompat.requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks?.get(0)?.setExcludeFromRecents(isChecked)

            setOnPreferenceClickListener{
                (it as? SwitchPreference)?.run {
                    (this@SettingsFragmentCompat.requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks?.get(0)?.setExcludeFromRecents(isChecked)
                }
                true
            }
        }

        val isNotOpenOnFullPreference =
            findPreference<SwitchPreference>(getString(R.string.is_not_open_on_full))
        isNotOpenOnFullPreference?.run {

            // The flag is set here even when the service is stopped; the overlay is touched only
            // on later clicks.
            notOpenOnFull = isChecked
            setOnPreferenceClickListener{
                (it as? SwitchPreference)?.run {
                    notOpenOnFull = isChecked
                    // Turning the switch off always calls dismissOverlay. Turning it on lays the
                    // guard with addOverlay only while the service is running.
                    if (!notOpenOnFull) {
                        OverlayGuard.instance.dismissOverlay(this@SettingsFragmentCompat.requireContext())
                    } else if (SharkManChargeService.isRun) {
                        OverlayGuard.instance.addOverlay(this@SettingsFragmentCompat.requireContext())
                    }
                }
                true
            }
        }

        initSounds()
    }

    /**
     * Creates one SoundPreference for each mp3 asset and adds it to the charge_sounds category.
     */
    private fun initSounds() {

        val category = findPreference<PreferenceCategory>(getString(R.string.charge_sounds))

        category?.run {

            // The flow body runs on IO because of flowOn, while collect runs on MainScope's main
            // dispatcher, so addPreference changes the preference tree on the main thread.
            MainScope().launch {
                // Counts the emitted mp3 entries and is read in onCompletion. For example, a.mp3,
                // b.mp3 and c.txt in sounds give 2.
                var effectiveNumber: Int = 0
                flow<Preference> {
                    val context = requireContext()
                    // loadFlags gives a nullable map from preference key to stored type indexes.
                    // When the map is null, every entry goes down the launchSyncAudio path.
                    val map = ChargeAudioManager.loadFlags(context)
                    // When the list is null, nothing is emitted and the count stays 0.
                    val list = context.assets.list("sounds")

                    // onCompletion still runs after the catch, so any entries emitted before a
                    // failure stay, and the title shows the count reached so far.
                    try {
                        list?.forEach {
                            if (it.endsWith(".mp3")) {
                                val preference = SoundPreference(
                                    this@SettingsFragmentCompat.requireContext(),
                                    "sounds/$it"
                                ).apply {
                                    // Everything from the first dot onward is removed:
                                    // "rain.drop.mp3" becomes "rain".
                                    title = Regex("\\..+").replace(it, "")
                                    isIconSpaceReserved = false
                                    // Clicks reach this fragment's onPreferenceClick, which opens
                                    // soundDialog.
                                    setOnPreferenceClickListener(this@SettingsFragmentCompat)
                                    // Stored flag values are indexes into SoundType.values(). When
                                    // the map has no entry for this key, the manager is synced by
                                    // launchSyncAudio on the IO dispatcher instead.
                                    map?.get(key)?.forEach { i ->
                                        addType(SoundPreference.SoundType.values()[i.toInt()])
                                    } ?: run {
                                        val manager = ChargeAudioManager.instance
                                        MainScope().launch {
                                            withContext(Dispatchers.IO) {
                                                LaunchSyncAudio.launchSyncAudio(manager, this@apply)
                                            }
                                        }
                                    }
                                }
                                // The count is increased only after emit has returned, so it
                                // counts only entries that were handed on to collect.
                                emit(preference)
                                effectiveNumber++
                            }
                        }
                    } catch (e: Exception) {
                        // any failure just ends the listing of sounds
                    }
                }.flowOn(Dispatchers.IO)
                    .onCompletion {
                        // The sound_list category, not charge_sounds, gets its title plus the
                        // count, for example the sound_list text followed by "(2)" for two files.
                        findPreference<PreferenceCategory>(this@SettingsFragmentCompat.getString(R.string.sound_list))?.title = (
                            this@SettingsFragmentCompat.getString(R.string.sound_list) + "(" + effectiveNumber + ")"
                        )
                    }
                    .collect { addPreference(it) }
            }
        }
    }



    override fun onPause() {
        super.onPause()
        // Types added in the dialog are written out here, so they are kept once the user leaves
        // the screen.
        ChargeAudioManager.saveFlags(requireContext())
    }

    /**
     * The builder is made on the first sound click and reused for every later one. Row 0 plays the
     * clip, and row n (n ≥ 1) maps to SoundType.values()[n-1]; with three types there are four
     * rows, and row 2 picks the second type.
     */
    private val soundDialog: AlertDialog.Builder by lazy {
        val size = SoundPreference.SoundType.values().size
        val typeItems: MutableList<String> = ArrayList(size)
        var i = 0
        while (i < size) {
            typeItems.add(
                "设置为\"" + SoundPreference.SoundType.values()[i++].flag
                        + "\"音频")
        }
        val items = arrayOf("播放", *typeItems.toTypedArray())
        AlertDialog.Builder(requireContext()).apply {
            setTitle("操作")
            setItems(
                items
            ) { dialogInterface: DialogInterface?, which: Int ->
                selectedSound?.let {
                    if (which == 0 ) {
                        it.play()
                    }else{
                        it.addType(SoundPreference.SoundType.values()[which-1])
                        // Each pick adds one type and then calls updateTypes; no row here removes
                        // a type.
                        it.updateTypes()
                    }
                }
            }
        }
    }

    private var selectedSound: SoundPreference?=null
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Only SoundPreference entries register this fragment as their listener, so for them the
        // cast holds.
        selectedSound = preference as SoundPreference
        soundDialog.show()
        return true
    }

    /**
     * Singleton listener that copies the switch's new state into isAudio and returns true to mark
     * the click as handled; the three objects below do the same for their own flags.
     */
    object IsAudioListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                isAudio = isChecked
            }
            return true
        }
    }

    /**
     * Keeps clickClose equal to the switch after each toggle.
     */
    object ClickCloseListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                clickClose = isChecked
            }
            return true
        }
    }

    /**
     * Keeps screenOnOpen equal to the switch after each toggle.
     */
    object ScreenOnOpenListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                screenOnOpen = isChecked
            }
            return true
        }
    }

    /**
     * Keeps keepShow equal to the switch after each toggle.
     */
    object KeepShowListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                keepShow = isChecked
            }
            return true
        }
    }

    /**
     * These values are shared across instances. The defaults hold only until onCreatePreferences
     * copies each switch into them, and a switch that is not found leaves its default unchanged.
     */
    companion object{
        var isAudio : Boolean = false
        var clickClose : Boolean = true
        var screenOnOpen : Boolean = false
        var keepShow : Boolean = false
        /**
         * Starts as true, so this guard flag is on until the switch is read.
         */
        var notOpenOnFull : Boolean = true
        /**
         * Also starts as true; the foreground switch's listener updates it only while that switch
         * is enabled.
         */
        var foregroundService : Boolean = true
    }
}
