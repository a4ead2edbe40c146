package com.vallavel.vpn

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vallavel.vpn.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import java.time.Duration

class MainScreenTest : AppTest() {
    /**
     * Maps each row of the country list to the text of its country label, in row order.
     */
    private fun names(activity: MainActivity) =
        rows(activity, R.id.recyclerView_country).map { (it.findViewById<View>(R.id.textView_country) as TextView).text.toString() }

    private fun selectorVisibility(activity: MainActivity): Int {
        // The one-second idle runs before the visibility is read, so any change that follows a
        // click has its time before the check.
        idle(Duration.ofSeconds(1))
        return activity.findViewById<View>(R.id.view_countrySelector)!!.visibility
    }

    @Test
    fun launchShowsTheMainScreenLoadsTheLocationsAndRegistersOnce() {
        val activity = launch()
        assertEquals("Tap To Connect", text(activity, R.id.textView_status))
        assertEquals("Auto", text(activity, R.id.textView_changerLocation))
        assertNotNull((activity.findViewById<View>(R.id.imageView_location) as ImageView).drawable)
        // Auto heads the list, ahead of the countries.
        assertEquals(listOf("Auto", "United States", "Germany", "Japan"), names(activity))
        rows(activity, R.id.recyclerView_country).forEach {
            assertNotNull((it.findViewById<View>(R.id.imageView_flag) as ImageView).drawable)
        }
        // The launch sends a registration on its own, so the test waits until it reaches the
        // server. The explicit call after it must send nothing more, which keeps the count at 1.
        waitFor { ApiServer.received.any { it.startsWith("/register") } }
        RegistrationManager.register(activity)
        assertEquals(1, ApiServer.received.count { it.startsWith("/register") })
    }

    @Test
    fun choosingALocationShowsItAndEachWayClosesTheSelector() {
        val activity = launch()
        activity.findViewById<View>(R.id.textView_changerLocation2)!!.performClick()
        assertEquals(View.VISIBLE, selectorVisibility(activity))
        // Row 2 is Germany in the order checked above, hence the expected code "de".
        rows(activity, R.id.recyclerView_country)[2].performClick()
        assertEquals(View.INVISIBLE, selectorVisibility(activity))
        assertEquals("de", LocationPrefs.getSelectedCountry(activity))
        assertEquals("Germany", text(activity, R.id.textView_changerLocation))
        // The location image is matched to the German flag by intrinsic width rather than by
        // object identity.
        assertEquals(
            CountryData.getFlag(activity, "de")!!.intrinsicWidth,
            (activity.findViewById<View>(R.id.imageView_location) as ImageView).drawable.intrinsicWidth
        )

        // The selector is reopened with showServerView before each way of closing it: the hide
        // label here, then the back press.
        activity.showServerView(null)
        activity.findViewById<View>(R.id.textView_hideServerView)!!.performClick()
        assertEquals(View.INVISIBLE, selectorVisibility(activity))
        activity.showServerView(null)
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, selectorVisibility(activity))
    }

    @Test
    fun withTheApiDownTheStoredLocationsAreShown() {
        // The first launch loads the list while the server runs, the server is then stopped, and a
        // second launch must still show the same four names.
        launch()
        ApiServer.stop()
        assertEquals(listOf("Auto", "United States", "Germany", "Japan"), names(launch()))
    }
}
