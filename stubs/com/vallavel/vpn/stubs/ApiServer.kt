/*
 * Stand-in for the app's API server, on the port of the api_url setting. It serves the VPN server list from
 * stubs/servers.json, records and prints the registrations, feedback and votes it receives, and answers 400 to a
 * request that lacks its field. Starting it starts VpnServer too.
 */
package com.vallavel.vpn.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallavel.vpn.R
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections

object ApiServer {
    /** Each request accepted, as "path body". */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val requiredField = mapOf("/register" to "id", "/feedback" to "message", "/vote" to "country")
    private var server: HttpServer? = null

    fun serverList() = ApiServer::class.java.getResource("/servers.json")!!.readText()

    fun start(context: Context) {
        VpnServer.start()
        if (server != null) return
        val url = URL(context.getString(R.string.api_url))
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server!!.createContext("/") { handle(it) }
        server!!.start()
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().readText()
        val field = requiredField[path]
        val (code, answer) = when {
            path == "/servers" -> 200 to serverList()
            field == null -> 404 to "unknown"
            else -> try {
                if (JSONObject(body).optString(field).isBlank()) {
                    400 to "no $field"
                } else {
                    received.add("$path $body")
                    println("API stand-in received $path $body")
                    200 to "ok"
                }
            } catch (e: JSONException) {
                400 to "malformed"
            }
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
