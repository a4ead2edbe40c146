/*
 * Shows the about screen, whose text is the app name, a line break and "Version " followed by the
 * installed package's versionName.
 */
package com.vallavel.vpn

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        (findViewById<View>(R.id.textView_about) as TextView).text = getString(R.string.app_name) + "\nVersion " + version
    }
}
