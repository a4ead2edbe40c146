/*
 * Lists, in a CountryAdapter, every known country that is missing from the offered locations. A
 * tap posts the vote on a background thread, and the outcome is shown in a toast on the UI thread.
 */
package com.vallavel.vpn

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

/** The countries not offered yet; a tap votes for one through the API. */
class VoteLocationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote)
        val offered = LocationPrefs.getLocations(this)
        // "auto" is in the offered list, so it never appears here. The empty selection leaves no
        // row bold at first.
        val adapter = CountryAdapter(CountryData.getCountryNames().keys.filter { it !in offered }, "", this)
        adapter.setOnCountrySelected { code ->
            thread {
                // The post blocks for up to the client's timeouts, hence the worker thread; it
                // returns false on any failure.
                val received = APIClient.voteLocation(applicationContext, code)
                runOnUiThread {
                    val message = if (received) "Thanks, your vote was received!" else "Sorry, your vote could not be sent."
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        val list = findViewById<View>(R.id.recyclerView_vote) as RecyclerView
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }
}
