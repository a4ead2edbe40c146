/*
 * Runs the VPN as a foreground VpnService. A CONNECT_VPN_ACTION start goes foreground, moves to
 * Connecting and connects on a worker thread: it fetches servers, starts the engine, establishes
 * the interface, then moves to Connected. stopVpn, callable from any thread, tears down under the
 * same lock and stops the service on the main thread. State changes reach the registered callbacks
 * on whichever thread caused them.
 */
package com.vallavel.vpn.openvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.Log
import com.vallavel.vpn.APIClient
import com.vallavel.vpn.MainActivity
import com.vallavel.vpn.R
import com.vallavel.vpn.VpnServer
import java.io.IOException
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The VPN: picks a server of the chosen country from the API's list, sets up the VPN interface and runs the
 * tunnel through the OpenVPN engine, telling MainActivity of each state through its callbacks.
 */
class AndroidOpenvpnService : VpnService() {
    /**
     * Connecting may go straight to Disconnecting when stopped before the tunnel is up.
     */
    enum class ConnectionState { Disconnected, Connecting, Connected, Disconnecting }

    interface StateCallback {
        fun onStateChanged()
    }

    interface ConnectionCallback {
        fun onConnectionChanged()
    }

    companion object {
        /**
         * Set in onCreate, and cleared in onDestroy only while it still refers to this service.
         */
        @Volatile
        var instance: AndroidOpenvpnService? = null

        @Volatile
        private var disconnectRequested = false

        @Volatile
        private var disconnectAdPending = false

        fun setDisconnectRequested(requested: Boolean) {
            disconnectRequested = requested
        }

        fun isDisconnectRequested() = disconnectRequested

        fun setDisconnectAdPending(pending: Boolean) {
            disconnectAdPending = pending
        }

        fun isDisconnectAdPending() = disconnectAdPending
    }

    /**
     * Written by both the worker thread and the main thread; volatile makes each write visible to
     * the other.
     */
    @Volatile
    private var state = ConnectionState.Disconnected
    private var server: VpnServer? = null
    private var engine: OpenVpnEngine? = null
    private var tunnel: ParcelFileDescriptor? = null
    private var connectStartTime = 0L
    private var connectedSince = 0L
    private var stateCallback: StateCallback? = null
    private var connectionCallback: ConnectionCallback? = null

    fun getState() = state
    fun getServer() = server
    fun getBytesSent() = engine?.getBytesSent() ?: 0L
    fun getBytesReceived() = engine?.getBytesReceived() ?: 0L
    fun getConnectedSince() = connectedSince
    fun getConnectStartTime() = connectStartTime

    fun setStateCallback(callback: StateCallback?) {
        stateCallback = callback
    }

    fun setConnectionCallback(callback: ConnectionCallback?) {
        connectionCallback = callback
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "CONNECT_VPN_ACTION") {
            startForeground(1, notification())
            connectStartTime = System.currentTimeMillis()
            setState(ConnectionState.Connecting)
            MainActivity.getConnectListener()?.onVpnStarted()
            val country = intent.getStringExtra("country") ?: "auto"
            // Fetching servers and starting the engine block, so they run off the main thread, and
            // onStartCommand returns at once.
            thread { connect(country) }
        }
        // The system won't restart the service if its process is killed.
        return START_NOT_STICKY
    }

    private fun connect(country: String) {
        try {
            // "auto" takes the first server in the API's order; any other code takes the first
            // server whose code equals it. No match throws and lands in the catch below.
            val chosen = APIClient.getServers(this).firstOrNull { country == "auto" || it.getCountryCode() == country }
                ?: throw IOException("no server for $country")
            server = chosen
            val started = OpenVpnEngine(chosen.host, chosen.port)
            started.start()
            // Shares the lock with stopVpn, so a stop either sees the engine stored here or this
            // block sees the state the stop left.
            synchronized(this) {
                // A tap while connecting has stopped the VPN meanwhile.
                if (state != ConnectionState.Connecting) return started.stop()
                tunnel = Builder().setSession(chosen.getCity()).addAddress(InetAddress.getByName("10.8.0.2"), 24)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish()
                connectedSince = System.currentTimeMillis()
                engine = started
                setState(ConnectionState.Connected)
            }
        } catch (e: Exception) {
            Log.e("AndroidOpenvpnService", "Connection failed: $e")
            // If a stop already moved the state on, the failure is only logged and no dialog
            // appears.
            if (state == ConnectionState.Connecting) {
                stopVpn()
                MainActivity.getInstance()?.showErrorDialog(R.string.error_title, R.string.error_server_unreachable)
            }
        }
    }

    fun stopVpn() {
        synchronized(this) {
            // A second stop, or a stop on an idle service, returns at once.
            if (state == ConnectionState.Disconnected) return
            // Both flags are static, so they outlive any one service instance.
            if (isDisconnectRequested()) setDisconnectAdPending(true)
            setState(ConnectionState.Disconnecting)
            engine?.stop()
            engine = null
            tunnel?.close()
            tunnel = null
            // Both transitions fire the callbacks, so screens see Disconnecting before
            // Disconnected.
            setState(ConnectionState.Disconnected)
        }
        // Posted after the callbacks' screen updates, so that the activity still reads Disconnected here.
        Handler(mainLooper).post {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        stopVpn()
        // A newer service may already have replaced instance, so only this service's own reference
        // is cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun setState(newState: ConnectionState) {
        state = newState
        stateCallback?.onStateChanged()
        // The connection callback fires only on reaching Connected or Disconnected, never for the
        // in-between states.
        if (newState == ConnectionState.Connected || newState == ConnectionState.Disconnected) {
            connectionCallback?.onConnectionChanged()
        }
    }

    /** The foreground notification, whose action opens MainActivity to disconnect. */
    private fun notification(): Notification {
        val channel = NotificationChannel("vpn", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        // SINGLE_TOP delivers the intent to a MainActivity already on top instead of stacking a
        // new one.
        val disconnect = Intent(this, MainActivity::class.java).putExtra("disconnect", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val action = PendingIntent.getActivity(this, 0, disconnect, PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "vpn").setSmallIcon(R.drawable.flag_auto)
            .setContentTitle(getString(R.string.app_name)).setContentText("The VPN is on")
            .addAction(Notification.Action.Builder(null, "Disconnect", action).build()).build()
    }
}
