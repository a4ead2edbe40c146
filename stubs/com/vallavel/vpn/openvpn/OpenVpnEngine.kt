/*
 * Stand-in for the OpenVPN engine, which no registry serves. It opens a TCP session to the server's host and port,
 * sends a keepalive each second, reads the answer and counts the bytes sent and received. It carries no traffic.
 */
package com.vallavel.vpn.openvpn

import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class OpenVpnEngine(private val host: String, private val port: Int) {
    private val socket = Socket()
    private val keepalive = "PING\n".toByteArray()
    private val buffer = ByteArray(256)

    @Volatile
    private var bytesSent = 0L

    @Volatile
    private var bytesReceived = 0L

    fun getBytesSent() = bytesSent
    fun getBytesReceived() = bytesReceived

    /** Connects and exchanges the first keepalive; throws IOException when the server does not answer. */
    fun start() {
        socket.connect(InetSocketAddress(host, port), 5000)
        socket.soTimeout = 5000
        exchange()
        thread(isDaemon = true) {
            try {
                while (true) {
                    Thread.sleep(1000)
                    exchange()
                }
            } catch (e: Exception) {
                // stopped
            }
        }
    }

    fun stop() = socket.close()

    private fun exchange() {
        socket.getOutputStream().write(keepalive)
        bytesSent += keepalive.size
        val read = socket.getInputStream().read(buffer)
        if (read < 0) throw EOFException("the server closed the session")
        bytesReceived += read
    }
}
