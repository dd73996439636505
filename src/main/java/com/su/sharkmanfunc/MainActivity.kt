/*
 * Puts SettingsFragmentCompat in as the whole content of the launcher screen.
 */
package com.su.sharkmanfunc

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 启动页，显示设置界面。
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first creation; after recreation the fragment manager restores the fragment,
        // and replacing again would build a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragmentCompat())
                .commit()
        }
    }
}
