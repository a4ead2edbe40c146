/*
 * Covers the drawer and its side screens: each menu item's destination, the settings location
 * reaching the main screen, and votes and feedback reaching the ApiServer log. It also covers the
 * rating overlay's thresholds and dismissal, and the exit prompt and quit button.
 */
package com.vallavel.vpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.vallavel.vpn.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class DrawerTest : AppTest() {
    /**
     * Returns the most recent dialog Robolectric saw; each call rereads it, so it follows the
     * newest one.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Button handlers may post work, and idling runs it before the next check.
        idle()
    }

    /**
     * Pops the next started activity from the shadow's queue, so each call returns a different
     * intent, or null when none is left.
     */
    private fun nextStarted(activity: MainActivity) = shadowOf(activity).nextStartedActivity

    private fun rated() = RatingHelper.isRated(PreferenceManager.getDefaultSharedPreferences(app))

    @Test
    fun eachDrawerItemOpensItsScreenOrPage() {
        val activity = launch()
        val menu = (activity.findViewById<View>(R.id.nvView) as NavigationView).menu
        // Runs a menu action and returns the intent it started, or null if it started none.
        fun open(item: Int) = menu.performIdentifierAction(item, 0).let { nextStarted(activity) }

        assertEquals("https://app.example/help", open(R.id.nav_help).dataString)
        assertEquals(SettingsActivity::class.java.name, open(R.id.nav_settings).component!!.className)
        val about = open(R.id.nav_about)
        assertEquals(AboutActivity::class.java.name, about.component!!.className)
        val aboutScreen = Robolectric.buildActivity(AboutActivity::class.java, about).setup().get()
        // The about text joins the app name and the versionName this build sets.
        assertEquals("Vallavel VPN\nVersion 1.0", text(aboutScreen, R.id.textView_about))
        val killSwitch = Robolectric.buildActivity(KillSwitchActivity::class.java, open(R.id.nav_kill_switch)).setup().get()
        killSwitch.findViewById<View>(R.id.button_vpnSettings)!!.performClick()
        // The kill-switch button hands off to the system's VPN settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(killSwitch).nextStartedActivity.action)

        // Voting asks to rate first; accepting opens the vote screen.
        menu.performIdentifierAction(R.id.nav_vote, 0)
        assertEquals(app.getString(R.string.vote_newloc_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(VoteLocationActivity::class.java.name, nextStarted(activity).component!!.className)
        // Rate goes straight to the store URI for this package.
        assertEquals("market://details?id=com.vallavel.vpn", open(R.id.nav_rate).dataString)
        menu.performIdentifierAction(R.id.nav_feedback, 0)
        // Feedback opens a dialog rather than an activity.
        assertEquals(app.getString(R.string.feedback_subject), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun theSettingsLocationReachesTheMainScreen() {
        val activity = launch()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val location = settings.findPreference(LocationPrefs.KEY_SELECTED) as ListPreference
        // Auto comes first, then the offered codes in the order the ApiServer lists its servers,
        // one per country.
        assertEquals(listOf("Auto", "United States", "Germany", "Japan"), location.entries.map { it.toString() })
        // Position 0 is the only preference, and clicking it opens its choice dialog.
        settings.preferenceScreen.onItemClick(null, null, 0, 0)
        // A tap on Japan; the dismiss that the list posts to the dialog's window is the host's part.
        dialog().listView.performItemClick(null, 3, 3)
        // The explicit dismiss completes the choice before the value is read.
        dialog().dismiss()
        idle()
        // Index 3 of the entries maps to the value jp.
        assertEquals("jp", location.value)
        // The change listener pushes the code to the running MainActivity, which then shows the
        // name.
        assertEquals("Japan", text(activity, R.id.textView_changerLocation))
    }

    @Test
    fun aVoteReachesTheApi() {
        launch()
        val vote = Robolectric.buildActivity(VoteLocationActivity::class.java).setup().get()
        val rows = rows(vote, R.id.recyclerView_vote)
        val names = rows.map { (it.findViewById<View>(R.id.textView_country) as TextView).text.toString() }
        // United States is offered already, so the vote list omits it.
        assertFalse("United States" in names)
        rows[names.indexOf("Afghanistan")].performClick()
        // ApiServer logs each request as its path, a space, then the body.
        waitFor { ApiServer.received.contains("/vote {\"country\":\"af\"}") }
    }

    @Test
    fun feedbackReachesTheApiAndABlankMessageDoesNot() {
        val activity = launch()
        fun send(message: String) {
            activity.showFeedbackDialog(null)
            // The dialog view holds the email field first and the message field second.
            val fields = shadowOf(dialog()).view as LinearLayout
            (fields.getChildAt(0) as EditText).setText("me@example.com")
            (fields.getChildAt(1) as EditText).setText(message)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        // A message of only spaces must send nothing; the final assertion finds only the second
        // post.
        send("   ")
        send("Fast servers")
        // The post runs off the main thread, so the snackbar appears only after some looper
        // rounds.
        waitFor { activity.findViewById<View>(R.id.snackbar_text) != null }
        assertEquals("Thanks for your Feedback!", text(activity, R.id.snackbar_text))
        assertEquals(listOf("/feedback {\"message\":\"Fast servers\",\"email\":\"me@example.com\"}"), ApiServer.received.filter { it.startsWith("/feedback") })
    }

    @Test
    fun theRatingOverlayShowsAtItsThresholdsRatesAndIsDismissedForGood() {
        // Both counters stop one short of their thresholds, so the overlay can't show yet.
        repeat(RatingHelper.MIN_STARTS - 1) { RatingHelper.onAppStart(app) }
        repeat(RatingHelper.MIN_CONNECTIONS - 1) { RatingHelper.onVpnConnected(app, null) }
        assertFalse(RatingHelper.shouldShowOverlay(app))
        // Launching is expected to count the last start, and the connect below the last
        // connection.
        val activity = launch()
        startVpn(activity)
        waitFor { text(activity, R.id.textView_status) == "Connected" }
        // The overlay is expected within five seconds of looper time after connecting.
        idle(Duration.ofSeconds(5))
        val overlay = activity.findViewById<View>(R.id.rating_overlay)!!
        assertEquals(View.VISIBLE, overlay.visibility)
        overlay.performClick()
        // A tap on the overlay's backdrop leaves it visible.
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.findViewById<View>(R.id.button_rateApp)!!.performClick()
        assertEquals("market://details?id=com.vallavel.vpn", nextStarted(activity).dataString)
        assertEquals(View.GONE, overlay.visibility)
        // Rating from the overlay hides it and sets the rated flag.
        assertTrue(rated())

        // Clearing the rated flag makes the counts alone qualify again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(RatingHelper.KEY_RATED, false).apply()
        assertTrue(RatingHelper.shouldShowOverlay(app))
        overlay.visibility = View.VISIBLE
        // Dismissal hides the overlay within a second and sets the dismissed flag, which blocks it
        // for good.
        activity.dismissRateOverlay(null)
        idle(Duration.ofSeconds(1))
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(RatingHelper.shouldShowOverlay(app))
    }

    @Test
    fun theExitPromptRatesOrExitsAndQuitStopsTheVpn() {
        var activity = launch()
        activity.onBackPressed()
        // The negative button of the exit prompt finishes the activity.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)

        activity = launch()
        activity.onBackPressed()
        press(DialogInterface.BUTTON_POSITIVE)
        // The positive button opens the store page and sets the rated flag.
        assertEquals("market://details?id=com.example.vpn", nextStarted(activity).dataString)
        assertTrue(rated())
        activity = launch()
        activity.onBackPressed()
        // Once the app is rated, back finishes at once without the prompt.
        assertTrue(activity.isFinishing)

        activity = launch()
        val service = startVpn(activity)
        waitFor { text(activity, R.id.textView_status) == "Connected" }
        // Quit finishes the activity and also stops the VPN, so the service reaches Disconnected
        // afterwards.
        activity.quitButtonClick(null)
        assertTrue(activity.isFinishing)
        waitFor { service.get().getState() == com.vallavel.vpn.openvpn.AndroidOpenvpnService.ConnectionState.Disconnected }
    }
}
