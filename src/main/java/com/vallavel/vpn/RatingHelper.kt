/*
 * Counts app starts and VPN connections in the default SharedPreferences. From these counts and
 * the rated and dismissed flags it decides whether the rating overlay may show. Callers record
 * events with onAppStart and onVpnConnected and ask shouldShowOverlay. openRating or
 * onOverlayDismissed end the prompts for good.
 */
package com.vallavel.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics

/** The rated flag and when to show the rating overlay, kept in the default preferences. */
object RatingHelper {
    const val KEY_RATED = "rated"
    private const val KEY_DISMISSED = "rating_overlay_dismissed"
    private const val KEY_STARTS = "app_starts"
    private const val KEY_CONNECTIONS = "vpn_connections"
    /**
     * The overlay needs at least three starts and two connections, and both thresholds must hold
     * at once.
     */
    const val MIN_STARTS = 3
    const val MIN_CONNECTIONS = 2

    fun isRated(prefs: SharedPreferences) = prefs.getBoolean(KEY_RATED, false)

    fun setRated(editor: SharedPreferences.Editor) = editor.putBoolean(KEY_RATED, true).apply()

    /** Opens this app's store page, on the web where no store app takes it, and counts the app as rated. */
    fun openRating(activity: Activity) {
        // The flag is set before any activity starts, so the app counts as rated even if the user
        // leaves the store page without rating.
        setRated(prefs(activity).edit())
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            // Reached only when no app handles market: URIs; the web URL goes to a browser
            // instead.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
            )
        }
    }

    fun hideOverlay(activity: Activity) {
        // An activity without a rating_overlay view is left unchanged.
        activity.findViewById<View>(R.id.rating_overlay)?.visibility = View.GONE
    }

    fun onOverlayDismissed(context: Context) = prefs(context).edit().putBoolean(KEY_DISMISSED, true).apply()

    fun onAppStart(context: Context) {
        count(context, KEY_STARTS)
    }

    fun onVpnConnected(context: Context, analytics: FirebaseAnalytics?) {
        // The count after this connection goes to analytics, e.g. the third connection logs
        // count=3. A null analytics skips the event but still counts.
        val connections = count(context, KEY_CONNECTIONS)
        analytics?.logEvent("vpn_connections", Bundle().apply { putInt("count", connections) })
    }

    /** Not rated, not dismissed, and started and connected often enough. */
    fun shouldShowOverlay(context: Context): Boolean {
        val prefs = prefs(context)
        return !isRated(prefs) && !prefs.getBoolean(KEY_DISMISSED, false) &&
            prefs.getInt(KEY_STARTS, 0) >= MIN_STARTS && prefs.getInt(KEY_CONNECTIONS, 0) >= MIN_CONNECTIONS
    }

    private fun count(context: Context, key: String): Int {
        val prefs = prefs(context)
        // A missing key reads as 0, so the first call stores and returns 1.
        val count = prefs.getInt(key, 0) + 1
        prefs.edit().putInt(key, count).apply()
        return count
    }

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
}
