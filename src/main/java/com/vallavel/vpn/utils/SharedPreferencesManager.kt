/*
 * Wraps the rated flag in a UserSharedPreferences value. Reading copies RatingHelper's flag into a
 * new object, and writing stores the object's flag under the same key.
 */
package com.vallavel.vpn.utils

import android.content.Context
import android.preference.PreferenceManager
import com.vallavel.vpn.RatingHelper

/** The user's stored state; its rated flag is the one that RatingHelper keeps. */
class SharedPreferencesManager(private val context: Context) {
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(context)

    fun get_shared_preferences() = UserSharedPreferences().apply { setRate(RatingHelper.isRated(prefs())) }

    fun set_shared_preferences(user: UserSharedPreferences) = prefs().edit().putBoolean(RatingHelper.KEY_RATED, user.isRate()).apply()
}

class UserSharedPreferences {
    /**
     * Starts false; only setRate changes it.
     */
    private var rate = false

    fun isRate() = rate

    fun setRate(rate: Boolean) {
        this.rate = rate
    }
}
