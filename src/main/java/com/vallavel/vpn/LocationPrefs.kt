/*
 * Keeps two values in the default SharedPreferences: the selected location code, and a
 * comma-joined list of offered codes. loadLocations refreshes that list from the API's server
 * list, and getLocations reads it back with "auto" always first.
 */
package com.vallavel.vpn

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

/** The chosen VPN location and the locations that the API offers, kept in the default preferences. */
object LocationPrefs {
    const val KEY_SELECTED = "selected_country"
    private const val KEY_LOCATIONS = "locations"

    /**
     * Falls back to "auto" until a selection has been saved.
     */
    fun getSelectedCountry(context: Context): String = prefs(context).getString(KEY_SELECTED, null) ?: "auto"

    fun saveSelectedCountry(context: Context, code: String) = prefs(context).edit().putString(KEY_SELECTED, code).apply()

    /** "auto" and the codes that the last loadLocations stored. */
    fun getLocations(context: Context): List<String> =
        listOf("auto") + prefs(context).getString(KEY_LOCATIONS, "")!!.split(',').filter { it.isNotEmpty() }

    /** Fetches the offered locations on the caller's thread, stores them and calls onUpdated; without the API, the stored ones. */
    fun loadLocations(context: Context, onUpdated: () -> Unit): List<String> {
        try {
            // Several servers in one country collapse to one code in first-seen order, e.g. US, us
            // and DE become [us, de].
            val codes = APIClient.getServers(context).mapNotNull { it.getCountryCode()?.lowercase() }.distinct()
            // apply updates the in-memory prefs at once, so the getLocations below already sees
            // the new list.
            prefs(context).edit().putString(KEY_LOCATIONS, codes.joinToString(",")).apply()
            onUpdated()
        } catch (e: Exception) {
            Log.e("LocationPrefs", "Locations not loaded: $e")
        }
        // The stored list is returned even after a failure, so the last good list, or just "auto",
        // survives.
        return getLocations(context)
    }

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
}
