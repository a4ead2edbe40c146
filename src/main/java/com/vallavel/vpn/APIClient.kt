/*
 * Talks to the app's JSON API over HttpURLConnection. Each call opens a fresh connection to
 * api_url plus a path, with 5 s connect and read timeouts, and always disconnects it afterwards.
 * getServers reads a JSON array and maps each object to a VpnServer. The POST calls send a small
 * JSON body and report success only on HTTP 200. Every call blocks, so callers must run them off
 * the main thread.
 */
package com.vallavel.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A VPN server that the API offers. */
class VpnServer(private val countryCode: String, private val city: String, val host: String, val port: Int) {
    fun getCountryCode(): String? = countryCode
    fun getCity(): String = city
}

/** The app's API, at the address that the string api_url sets. */
object APIClient {
    /** The VPN servers; throws IOException when the API can't be reached. */
    fun getServers(context: Context): List<VpnServer> {
        val connection = open(context, "/servers")
        val list = try {
            JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
        // A JSONArray of n objects yields n servers in the same order. A missing key or a wrong
        // type throws JSONException, which, unlike IOException, isn't caught here.
        return (0 until list.length()).map {
            val server = list.getJSONObject(it)
            VpnServer(server.getString("country"), server.getString("city"), server.getString("host"), server.getInt("port"))
        }
    }

    fun register(context: Context, installId: String) = post(context, "/register", JSONObject().put("id", installId))

    fun sendFeedback(context: Context, message: String, email: String) =
        post(context, "/feedback", JSONObject().put("message", message).put("email", email))

    fun voteLocation(context: Context, country: String) = post(context, "/vote", JSONObject().put("country", country))

    /** True when the API accepted the request. */
    private fun post(context: Context, path: String, body: JSONObject): Boolean {
        val connection = open(context, path)
        return try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any other status, such as 201 or 500, counts as failure. An IOException while
            // connecting or writing also returns false.
            connection.responseCode == HttpURLConnection.HTTP_OK
        } catch (e: IOException) {
            false
        } finally {
            connection.disconnect()
        }
    }

    private fun open(context: Context, path: String): HttpURLConnection {
        val connection = URL(context.getString(R.string.api_url) + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        return connection
    }
}
