/*
 * Stand-in for the app's ad layer: no ad network can be had here, so every ad request answers "no ad" and nothing
 * shows. It keeps the resume-skip flag and the last connect time as MainActivity sets them.
 */
package com.vallavel.vpn

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics

class AdManager {
    private var analytics: FirebaseAnalytics? = null
    private var resumeAdSkipped = false
    private var lastConnectTime = 0L

    fun setAnalytics(analytics: FirebaseAnalytics?) {
        this.analytics = analytics
    }

    fun isResumeAdSkipped() = resumeAdSkipped

    fun setResumeAdSkipped(skipped: Boolean) {
        resumeAdSkipped = skipped
    }

    fun setLastConnectTime(time: Long) {
        lastConnectTime = time
    }

    fun showLaunchInterstitial(activity: Activity, context: Context, vpnConnected: Boolean) = noAd("launch")

    fun loadBanner(activity: Activity, context: Context, container: LinearLayout, widthDp: Int, vpnConnected: Boolean) =
        noAd("banner")

    fun loadInterstitial(name: String, activity: Activity, context: Context, disconnect: Boolean) = noAd(name)

    fun showInterstitial(name: String, activity: Activity, context: Context, disconnect: Boolean) = noAd(name)

    fun loadConnectedAd(activity: Activity, context: Context) = noAd("connected")

    fun loadDialogAd(container: LinearLayout, activity: Activity, context: Context) = noAd("dialog")

    fun showResumeInterstitial(activity: Activity, context: Context, connected: Boolean) = noAd("resume")

    fun destroy(activity: Activity) {}

    private fun noAd(slot: String) {
        Log.i("AdManager", "no ad for $slot")
    }
}
