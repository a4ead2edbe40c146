/*
 * Builds its preference screen in code from one ListPreference, whose labels come from CountryData
 * and whose values come from LocationPrefs.
 */
package com.vallavel.vpn

import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceActivity

/** The app's one setting: the VPN location, among the locations loaded last. */
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val codes = LocationPrefs.getLocations(this)
        val location = ListPreference(this)
        // Sharing LocationPrefs' key makes the list read and write the same stored selection that
        // getSelectedCountry returns.
        location.key = LocationPrefs.KEY_SELECTED
        location.title = "VPN Location"
        // "%s" makes the summary show the label of the chosen entry.
        location.summary = "%s"
        location.entries = codes.map { CountryData.getCountryNames()[it] ?: it }.toTypedArray()
        location.entryValues = codes.toTypedArray()
        location.setDefaultValue("auto")
        location.setOnPreferenceChangeListener { _, code ->
            MainActivity.getInstance()?.setSelectedCountry(code as String)
            // Returning true lets the preference persist the new code.
            true
        }
        preferenceScreen = preferenceManager.createPreferenceScreen(this)
        preferenceScreen.addPreference(location)
    }
}
