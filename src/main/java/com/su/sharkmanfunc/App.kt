/*
 * Sets up the application at start: keeps the application context in a static field, hands the
 * crash screen its video URL from resources, then initialises AppInitializer with a predicate that
 * always returns true.
 */
package com.su.sharkmanfunc

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import app.charge.startup.AppInitializer
import com.su.appcrashhandler.CrashActivityImpl

class App : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var globalContext: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        globalContext = applicationContext
        CrashActivityImpl.setVideoUrl(getString(R.string.b_video_url))
        AppInitializer.init(this, AlwaysTrue)
    }
}
