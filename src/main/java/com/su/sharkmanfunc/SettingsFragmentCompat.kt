package com.su.sharkmanfunc

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import o0O0.O00oO.oOOo.Oo00o.Oo00o_2
import o0O0.O0oo00.OOO00

class SettingsFragmentCompat : OOO00() ,Preference.OnPreferenceClickListener{


    override fun n1(savedInstanceState: Bundle?, rootKey: String?) {
        v1(R.xml.pre_settings, rootKey)

        val serviceSettingsPreference =
            O0O0O0<SwitchPreference>(y(R.string.charge_service))

        val foregroundSettingsPreference = O0O0O0<SwitchPreference>(y(R.string.charge_foreground_service))

        //服务启动禁止修改前台服务
        foregroundSettingsPreference?.run {
            V(!SharkManChargeService.isRun)
            foregroundService = o0()
            // Returning true marks the click as handled. foregroundService is read again from o0()
            // on every click.
            setOnPreferenceClickListener{ preference ->

                (preference as? SwitchPreference)?.let{
                    foregroundService = o0()
                }
                true
            }
        }
        //设置启动监听器
        serviceSettingsPreference?.run {
            p0(SharkManChargeService.isRun)
            setOnPreferenceClickListener{ preference ->
                if (preference is SwitchPreference) {
                    val intent = Intent(App.context, SharkManChargeService::class.java)
                    if(preference.o0()) {
                        //这里防止有人一直开启的服务而没有音频，导致听不到声音
                        if (ChargeAudioManager.instance.allClipsEmpty()) {
                            Toast.makeText(
                                this@SettingsFragmentCompat.P0(),
                                "服务已启动，但尚未设置音频(拉到下方设置)，因此无论什么状态都不会发声。",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                        this@SettingsFragmentCompat.O0().startService(intent)
                    }else{
                        this@SettingsFragmentCompat.O0().stopService(intent)
                    }
                    // Reapplies the setup rule after every start or stop, so the
                    // foreground-service switch tracks whether the service is running.
                    foregroundSettingsPreference?.V(!preference.o0())
                }

                true
            }
        }


        val isAudioPreference =
            O0O0O0<SwitchPreference>(y(R.string.charge_is_audio))
        isAudioPreference?.run {
            isAudio = o0()
            setOnPreferenceClickListener (IsAudioListener)
        }

        val clickClosePreference =
            O0O0O0<SwitchPreference>(y(R.string.charge_click_close))
        clickClosePreference?.run {
            clickClose = o0()
            setOnPreferenceClickListener(ClickCloseListener)
        }

        val screenOnOpenPreference =
            O0O0O0<SwitchPreference>(y(R.string.charge_screen_on_open))
        screenOnOpenPreference?.run {
            screenOnOpen = o0()
            setOnPreferenceClickListener(ScreenOnOpenListener)
        }

        val keepShowPreference =
            O0O0O0<SwitchPreference>(y(R.string.charge_keep_show))
        keepShowPreference?.run {
            keepShow = o0()
            setOnPreferenceClickListener(ForegroundServiceListener)
        }

        val isClearRecentPreference =
            O0O0O0<SwitchPreference>(y(R.string.is_clear_recent))
        isClearRecentPreference?.run {
            // 初始设置
            (this@SettingsFragmentCompat.P0().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks?.get(0)?.setExcludeFromRecents(o0())

            setOnPreferenceClickListener{
                (it as? SwitchPreference)?.run {
                    (this@SettingsFragmentCompat.P0().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks?.get(0)?.setExcludeFromRecents(o0())
                }
                true
            }
        }

        val isNotOpenOnFullPreference =
            O0O0O0<SwitchPreference>(y(R.string.is_not_open_on_full))
        isNotOpenOnFullPreference?.run {

            notOpenOnFull = o0()
            setOnPreferenceClickListener{
                (it as? SwitchPreference)?.run {
                    notOpenOnFull = o0()
                    // Turning the switch off always calls dismissOverlay. Turning it on calls
                    // removeOverlay only while the service is running.
                    if (!notOpenOnFull) {
                        OverlayGuard.instance.dismissOverlay(this@SettingsFragmentCompat.P0())
                    } else if (SharkManChargeService.isRun) {
                        OverlayGuard.instance.removeOverlay(this@SettingsFragmentCompat.P0())
                    }
                }
                true
            }
        }

        initSounds()
    }

    private fun initSounds() {

        val category = O0O0O0<PreferenceCategory>(y(R.string.charge_sounds))

        category?.run {

            MainScope().launch {
                var effectiveNumber: Int = 0
                // Listing the assets and building the preferences run on IO through flowOn.
                // collect runs on MainScope's main dispatcher.
                flow<Preference> {
                    val context = O0o0O00Oo()
                    val map = ChargeAudioManager.getFlagMap(context)
                    val list = context.assets.list("sounds")

                    try {
                        list?.forEach {
                            if (it.endsWith(".mp3")) {
                                val preference = SoundPreference(
                                    this@SettingsFragmentCompat.P0(),
                                    "sounds/$it"
                                ).apply {
                                    // Strips everything from the first dot, so "rain.mp3" becomes
                                    // "rain" and "a.b.mp3" becomes "a".
                                    i0(Regex("\\..+").replace(it, ""))
                                    Z(false)
                                    setOnPreferenceClickListener(this@SettingsFragmentCompat)
                                    // Stored flag values are indexes into SoundType.values(). When
                                    // the map has no entry for this key, the types are filled by
                                    // syncAudio on the IO dispatcher instead.
                                    map?.get(m())?.forEach { i ->
                                        addType(SoundPreference.SoundType.values()[i.toInt()])
                                    } ?: run {
                                        val manager = ChargeAudioManager.instance
                                        MainScope().launch {
                                            withContext(Dispatchers.IO) {
                                                manager.syncAudio(this@apply)
                                            }
                                        }
                                    }
                                }
                                emit(preference)
                                // Counts only .mp3 assets, so other files under "sounds" do not
                                // change the number in the title.
                                effectiveNumber++
                            }
                        }
                    } catch (e: Exception) {
                        // any failure just ends the listing of sounds
                    }
                }.flowOn(Dispatchers.IO)
                    .onCompletion {
                        // onCompletion also runs when the listing stops early, so the title counts
                        // only the sounds actually emitted, for example "(3)" after three .mp3
                        // files.
                        q0<PreferenceCategory>(this@SettingsFragmentCompat.y(R.string.sound_list))?.i0(
                            this@SettingsFragmentCompat.y(R.string.sound_list) + "(" + effectiveNumber + ")"
                        )
                    }
                    .collect { p0(it) }
            }
        }
    }



    override fun g0() {
        super.g0()
        // Writes the ChargeAudioManager flags back, including types added through the sound
        // dialog.
        ChargeAudioManager.saveFlags(P0())
    }

    private val soundDialog: Oo00o_2 by lazy {
        var size = SoundPreference.SoundType.values().size
        val typeShaListItem: MutableList<String> = ArrayList(size)
        var i = 0
        while (i < size) {
            typeShaListItem.add(
                "设置为\"" + SoundPreference.SoundType.values()[i++].flag
                        + "\"音频")
        }
        // Gives SoundType.values().size + 1 entries, with "播放" at index 0 and the types in enum
        // order after it.
        val typeShaItem = arrayOf("播放", *typeShaListItem.toTypedArray())
        val typePicker = Oo00o_2(P0()).apply {
            O0oo00("操作")
            O0ao0oO000(
                typeShaItem
            ) { dialogInterface: DialogInterface?, which: Int ->
                selectedSound?.let {
                    if (which == 0 ) {
                        it.play()
                    }else{
                        // Entry 0 is "播放", so each later entry is shifted by one: which == 2
                        // selects SoundType.values()[1].
                        it.addType(SoundPreference.SoundType.values()[which-1])
                        it.updateTypes()
                    }
                }
            }
        }
        typePicker
    }

    private var selectedSound: SoundPreference?=null
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Only the SoundPreference items made in initSounds register this fragment as their click
        // listener, so this cast holds for every click that arrives here.
        selectedSound = preference as SoundPreference
        soundDialog.b()
        return true
    }

    object IsAudioListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                isAudio = o0()
            }
            return true
        }
    }

    object ClickCloseListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                clickClose = o0()
            }
            return true
        }
    }

    object ScreenOnOpenListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                screenOnOpen = o0()
            }
            return true
        }
    }

    object ForegroundServiceListener: Preference.OnPreferenceClickListener{
        override fun onPreferenceClick(preference: Preference): Boolean {
            (preference as? SwitchPreference)?.run {
                keepShow = o0()
            }
            return true
        }
    }

    /**
     * These values are shared across instances. The defaults hold only until n1 copies each switch
     * into them, and a switch that is not found leaves its default unchanged.
     */
    companion object{
        var isAudio : Boolean = false
        var clickClose : Boolean = true
        var screenOnOpen : Boolean = false
        var keepShow : Boolean = false
        var notOpenOnFull : Boolean = true
        var foregroundService : Boolean = true
    }
}
