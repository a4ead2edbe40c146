/*
 * Drives the whole connect and disconnect flow through MainActivity and the real service. It
 * covers a connect with stats, a declined consent and a cancel while connecting. It also covers a
 * disconnect confirmed in a dialog, one started from the notification, and the error dialog when
 * the VPN server is down.
 */
package com.vallavel.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.vallavel.vpn.openvpn.AndroidOpenvpnService
import com.vallavel.vpn.stubs.VpnServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.net.ServerSocket

class ConnectionTest : AppTest() {
    private fun status(activity: MainActivity) = text(activity, R.id.textView_status)

    @Test
    fun connectShowsConnectedWithTheStats() {
        val activity = launch()
        startVpn(activity)
        waitFor { status(activity) == "Connected" }
        // Nonzero counters show that traffic passed through the engine after connecting.
        assertNotEquals("0", text(activity, R.id.text_uploadNumber))
        assertNotEquals("0", text(activity, R.id.text_downloadNumber))
        assertTrue(text(activity, R.id.text_uploadText).startsWith("Upload: "))
        assertTrue(text(activity, R.id.textView_durationValue).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        // The location reads as the country name, a comma, then the server's city.
        assertEquals("United States, New York", text(activity, R.id.textView_locationValue))
        // Index 2 of compoundDrawables is the right-hand drawable of the server header.
        assertNotNull((activity.findViewById<View>(R.id.textView_serverHeader) as TextView).compoundDrawables[2])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.stats_panel)!!.visibility)
    }

    @Test
    fun decliningTheVpnConsentGoesBackToTapToConnect() {
        val activity = launch()
        activity.findViewById<View>(R.id.button_switch)!!.performClick()
        // The status switches to Connecting on the tap itself, before the consent is answered.
        assertEquals("Connecting…", status(activity))
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("Tap To Connect", status(activity))
        // A declined consent starts no service.
        assertNull(shadow.nextStartedService)
    }

    @Test
    fun tapWhileConnectingCancels() {
        val activity = launch()
        VpnServer.stop()
        // A server that takes the connection and never answers keeps the VPN connecting.
        ServerSocket().use {
            // reuseAddress lets the bind succeed even while an earlier socket on that port is
            // still in TIME_WAIT.
            it.reuseAddress = true
            it.bind(InetSocketAddress("localhost", 1194))
            val service = startVpn(activity)
            assertEquals("Connecting…", status(activity))
            // A tap during Connecting stops the VPN directly, with no confirmation dialog.
            activity.findViewById<View>(R.id.button_switch)!!.performClick()
            waitFor { status(activity) == "Tap To Connect" }
            assertEquals(AndroidOpenvpnService.ConnectionState.Disconnected, service.get().getState())
            // The stopSelf that stopVpn posted has run during waitFor's looper passes.
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun disconnectGoesThroughTheDialogAlsoFromTheNotification() {
        val activity = launch()
        val service = startVpn(activity)
        waitFor { status(activity) == "Connected" }
        // Taken while connected, so its Disconnect action can be fired after the VPN is already
        // off.
        val notification = shadowOf(service.get()).lastForegroundNotification
        activity.findViewById<View>(R.id.button_switch)!!.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Disconnecting still shows right after the confirmation; the final state arrives later.
        assertEquals("Disconnecting", status(activity))
        waitFor { status(activity) == "Tap To Connect" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.stats_panel)!!.visibility)

        // savedIntent is the activity intent inside the notification's PendingIntent, carrying the
        // disconnect extra.
        val opened = shadowOf(notification.actions[0].actionIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Even with no VPN running, the notification's action leads to a showing dialog titled
        // with new_version.
        assertEquals(app.getString(R.string.new_version), shadowOf(dialog).title)
    }

    @Test
    fun anUnreachableServerEndsInTheErrorDialog() {
        val activity = launch()
        VpnServer.stop()
        startVpn(activity)
        // The service fails on its worker thread and reports through MainActivity's error dialog.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.error_server_unreachable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The failed connect also stops the VPN, so the status returns to its idle text.
        waitFor { status(activity) == "Tap To Connect" }
    }
}
