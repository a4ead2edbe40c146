/*
 * Inflates the kill-switch layout and wires its single button; the activity keeps no state.
 */
package com.vallavel.vpn

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Tells what the kill switch is and opens the system's VPN settings, where Android sets it. */
class KillSwitchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kill_switch)
        findViewById<View>(R.id.button_vpnSettings)!!.setOnClickListener {
            // This screen only hands off to the system's VPN list and stores nothing itself.
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }
    }
}
