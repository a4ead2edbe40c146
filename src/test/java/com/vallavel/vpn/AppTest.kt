/*
 * Base class for Robolectric tests. Each test starts the ApiServer, clears its request log and the
 * service instance, and stops any running VPN afterwards. Helpers launch MainActivity, answer the
 * VPN consent, start the service, read views, and pump the main looper while background threads
 * finish.
 */
package com.vallavel.vpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallavel.vpn.openvpn.AndroidOpenvpnService
import com.vallavel.vpn.stubs.ApiServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** The app as it runs in its host: the stand-in servers up, MainActivity launched, the main looper run by hand. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()

    /** Starts the servers that a test stopped, too. */
    @Before
    fun startServers() {
        ApiServer.start(app)
        ApiServer.received.clear()
        // A service left from an earlier test would otherwise look like a running one.
        AndroidOpenvpnService.instance = null
    }

    @After
    fun stopVpn() {
        // Stops a VPN that a test left running, so its worker thread and state don't leak into the
        // next test.
        AndroidOpenvpnService.instance?.stopVpn()
    }

    /** MainActivity as the launcher starts it, once its location list has loaded. */
    fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until every location code has a laid-out row, not just until loading ends.
        waitFor { activity.countriesLoaded && rows(activity, R.id.recyclerView_country).size == activity.countryCodes.size }
        return activity
    }

    /** Taps connect, answers the host's VPN consent and runs the service that the activity starts. */
    fun startVpn(activity: MainActivity): ServiceController<AndroidOpenvpnService> {
        activity.findViewById<View>(R.id.button_switch)!!.performClick()
        val shadow = shadowOf(activity)
        // Answers the VpnService consent activity with RESULT_OK, as a user accepting it would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Robolectric doesn't run started services itself, so the intent the activity queued is
        // built into a service and given its start command by hand.
        return Robolectric.buildService(AndroidOpenvpnService::class.java, shadow.nextStartedService).create().startCommand(0, 1)
    }

    fun text(activity: Activity, id: Int) = (activity.findViewById<View>(id) as TextView).text.toString()

    /** The laid-out rows of a list. */
    fun rows(activity: Activity, id: Int): List<View> {
        // Lets queued layout passes run first, so childCount reflects the rows that are bound.
        idle(Duration.ofMillis(50))
        val list = activity.findViewById<View>(id) as RecyclerView
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            // The sleep gives worker threads time to progress between looper runs; 500 rounds of
            // 20 ms make the limit.
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
