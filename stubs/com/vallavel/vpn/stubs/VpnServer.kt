/*
 * Stand-in for the VPN servers: on each host and port that stubs/servers.json names, it echoes what a client sends.
 */
package com.vallavel.vpn.stubs

import org.json.JSONArray
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object VpnServer {
    private val listeners = mutableListOf<Pair<ServerSocket, Thread>>()

    fun start() {
        if (listeners.isNotEmpty()) return
        val list = JSONArray(ApiServer.serverList())
        val addresses = (0 until list.length()).map { list.getJSONObject(it).getString("host") to list.getJSONObject(it).getInt("port") }
        for ((host, port) in addresses.distinct()) {
            val socket = ServerSocket()
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(host, port))
            listeners += socket to thread(isDaemon = true) {
                try {
                    while (true) {
                        val client = socket.accept()
                        thread(isDaemon = true) { echo(client) }
                    }
                } catch (e: IOException) {
                    // stopped
                }
            }
        }
    }

    /** Returns once the ports are free: a socket closes for good when its accepting thread has left. */
    fun stop() {
        listeners.forEach { (socket, acceptor) ->
            socket.close()
            acceptor.join()
        }
        listeners.clear()
    }

    private fun echo(client: Socket) = client.use {
        try {
            it.getInputStream().copyTo(it.getOutputStream())
        } catch (e: IOException) {
            // the client left
        }
    }
}
