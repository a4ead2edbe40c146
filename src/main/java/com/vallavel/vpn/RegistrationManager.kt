/*
 * Registers once. The install id is created on the first call and kept even if the API rejects it,
 * so a later call resends the same id.
 */
package com.vallavel.vpn

import android.content.Context
import android.preference.PreferenceManager
import java.util.UUID

/** Registers this install with the API once, under an id kept in the default preferences. */
object RegistrationManager {
    fun register(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean("registered", false)) return
        val id = prefs.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }
        // A failed post leaves registered false, so the next call tries again; the call blocks on
        // the network.
        if (APIClient.register(context, id)) prefs.edit().putBoolean("registered", true).apply()
    }
}
