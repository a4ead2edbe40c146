/*
 * Runs the VPN app's main screen: it starts and stops the tunnel held by the AndroidOpenvpnService
 * singleton, shows its state and traffic, and hosts the country picker, ads, rating prompts,
 * feedback form and drawer menu. A connect request goes through connect() and VpnService consent
 * into onActivityResult, which starts the service and leaves a ConnectListener that re-attaches
 * callbacks. From then on, service callbacks and a one-second poll in updateConnectionStats read
 * the service state. The poll routes each state through onConnectionChanged, onDisconnectRequested
 * or beginConnecting into updateState, which swaps ConstraintSets. The connected flag,
 * connectionState and resumed are shared by these paths and decide which one-time effects fire.
 */
package com.vallavel.vpn

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.vallavel.vpn.openvpn.AndroidOpenvpnService
import com.vallavel.vpn.utils.SharedPreferencesManager
import com.vallavel.vpn.utils.UserSharedPreferences
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.viewpagerindicator.viewpagerendicator

/**
 * Single screen of the app; it also acts as the drawer menu listener, so onNavigationItemSelected
 * receives every drawer tap.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener
{
    // Hook that code outside the activity can reach through getConnectListener(); the only
    // implementation, set in onActivityResult, re-registers service callbacks and refreshes the
    // stats once the service has started.
    interface ConnectListener {
        fun onVpnStarted()
    }

    companion object {

        /**
         * Static reference to the most recently created activity, assigned in onCreate and exposed
         * through getInstance().
         */
        private var instance: MainActivity? = null

        /**
         * Assigned just before the VPN service is started and cleared in onDestroy, so it is null
         * whenever no start is pending from a live activity.
         */
        private var connectListener: ConnectListener? = null

        fun getInstance() = instance
        fun getConnectListener() = connectListener
    }

    // Rebuilt from scratch on every setupCountryList call rather than updated in place.
    private var countryAdapter: CountryAdapter? = null
    // UI-side record of whether the connected screen has been entered; it is set in onConnected
    // and cleared in onDisconnected. It gates the one-time connect effects in onConnectionChanged
    // and the disconnect interstitial in onDisconnectRequested.
    private var connected = false
    // Snapshot of the layout's constraints as inflated, taken in onCreate before any other set is
    // applied; updateState re-applies it to restore the disconnected layout.
    private var constraintSetMain: ConstraintSet? = null
    // Cloned lazily from activity_main_connected the first time the Connected state is drawn, then
    // reused.
    private var constraintSetConnected: ConstraintSet? =
        null
    // Shared by both the Connecting and the Disconnecting states; cloned lazily on first use.
    private var constraintSetDisconnecting: ConstraintSet? =
        null
    // True from onCreate/onResume until onPause. updateConnectionStats stops rescheduling itself
    // while it is false, and its value is passed on as the "animated" flag for state changes.
    private var resumed = false
    // Set by the loader callback on the background thread; once true, loadLocationsAsync no longer
    // starts a new load.
    var countriesLoaded = false
    // Ensures the header flag bitmap is built once per connection; onActivityResult resets it when
    // a new connection is granted.
    private var flagShown = false
    // Prevents stacking several disconnect dialogs; the dialog's dismiss listener resets it.
    private var disconnectDialogShown = false
    private var analytics: FirebaseAnalytics? =
        null
    // Starts as the single entry "auto" so the picker has content before the background load
    // replaces the list.
    var countryCodes: List<String> = listOf("auto")
    // Created on the main thread, so its delayed tasks (ads, analytics, overlay) also run there.
    private val uiHandler = Handler()
    // Used only for the one-second stats poll; clearing it before each repost keeps at most one
    // pending tick.
    private val statsHandler = Handler()
    private val adManager = AdManager()
    val logTag: String = MainActivity::class.java.simpleName
    // Last state drawn by updateState. Because it starts as Disconnected, a first
    // updateState(Disconnected) returns at once and leaves the inflated layout untouched.
    private var connectionState = AndroidOpenvpnService.ConnectionState.Disconnected

    // Order matters here: the main ConstraintSet must be cloned right after setContentView, and
    // resumed must be true before updateConnectionStats runs at the end, or the first poll would
    // return immediately.
    protected override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        adiblock.lock(this)
        viewpagerendicator.init(this)
        // Published before any UI work, so getInstance() already returns this activity while
        // onCreate is still running.
        instance = this
        // Cleared so that a "disconnect" extra on the launch intent always shows the dialog, even
        // if a flag value survived in this object.
        disconnectDialogShown = false
        if (intent.hasExtra("disconnect")) showDisconnectDialog()

        // The orientation is locked to portrait only when the lock_orientation boolean resource is
        // true.
        if(resources.getBoolean(R.bool.lock_orientation)) requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)
        constraintSetMain = ConstraintSet()
        // Captures the constraints exactly as inflated; updateState applies this set for the
        // Disconnected state to undo the connected or progress layouts.
        constraintSetMain!!.clone(findViewById<View>(R.id.main_constraintlayout) as ConstraintLayout)
        (findViewById<View>(R.id.recyclerView_country) as RecyclerView).setLayoutManager(
            LinearLayoutManager(this)
        )
        (findViewById<View>(R.id.button_switch) as Button).setOnClickListener {
            // The button goes through connect(), which decides between starting, cancelling and
            // offering to disconnect.
            v: View? ->
            this@MainActivity.connect(v)
        }
        (findViewById<View>(R.id.textView_hideServerView) as AppCompatTextView).setOnClickListener {
            v: View? ->
            this@MainActivity.hideServerView(v)
        }
        (findViewById<View>(R.id.textView_changerLocation2) as AppCompatTextView).setOnClickListener {
            v: View? ->
            this@MainActivity.showServerView(v)
        }
        // The same analytics instance is shared with the ad manager and with every logEvent call
        // in this class; the calls use ?. so they are skipped if it is null.
        analytics = FirebaseAnalytics.getInstance(this)
        adManager.setAnalytics(analytics)
        (findViewById<View>(R.id.adView) as LinearLayout).addOnLayoutChangeListener(object :
            android.view.View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: android.view.View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // This fires only when the top edge moves.
                if (Math.abs(top - oldTop) > 0) onAdLayoutChanged()
            }
        })
        // A missing service instance counts as not connected, because a null state is not
        // identical to Connected.
        val vpnConnected = (AndroidOpenvpnService.instance?.getState() === AndroidOpenvpnService.ConnectionState.Connected)

        // The launch interstitial shows only on a fresh start (not after recreation with saved
        // state) and not when the activity was opened to offer a disconnect.
        if (!intent.hasExtra("disconnect") && savedInstanceState == null) {
            // interstitial ad on launch
            adManager.showLaunchInterstitial(this, this, vpnConnected)
        }

        // add ads
        adManager.loadBanner(
            this,
            this,
            findViewById<View>(R.id.adView) as LinearLayout,
            getAdWidthDp(),
            vpnConnected
        )

        // nav drawer launch
        (findViewById<View>(R.id.nvView) as NavigationView).setNavigationItemSelectedListener(
            this
        )
        // The toolbar becomes the action bar; the drawer itself is opened through menuButtonClick.
        this.setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        // Set here, not only in onResume, so the updateConnectionStats call below can start the
        // poll during onCreate.
        resumed = true

        // Button animation
        if (!vpnConnected) {
            // The same FlipInX animator (1400 ms) plays on both the spinner and the connect image;
            // it is skipped when already connected so the connected screen does not flip.
            val button_animator = YoYo.with(Techniques.FlipInX).duration(1400)
            button_animator.playOn(findViewById<View>(R.id.progress_conn) as ProgressBar)
            button_animator.playOn(findViewById<View>(R.id.imageview_connect) as ImageView)
        }

        // Does nothing if the service is not running yet; in that case onActivityResult relies on
        // the ConnectListener to register later.
        registerServiceCallbacks()
        updateConnectionStats()
        // Any exception from setting up or starting the location load is swallowed, so a failure
        // leaves the default country list.
        try {
            loadLocationsAsync()
        } catch (e: Exception) {
        }
    }

    // Shows the list at once with the current codes, then, if the codes are not loaded yet, loads
    // them on a worker thread. onCountriesLoaded is given to LocationPrefs.loadLocations and also
    // called directly after it returns, so the list may be rebuilt twice. Each rebuild is posted
    // to the UI thread. Registration runs on the same worker after the load, and any failure in
    // the thread is only logged.
    private fun loadLocationsAsync() {
        setupCountryList()

        // Rating bookkeeping runs on every call, before the country check.
        RatingHelper.onAppStart(this)

        if (!countriesLoaded) {
            Thread(Runnable {
                try {
                    // Marks the codes as loaded and rebuilds the list on the UI thread, since
                    // RecyclerView must not be touched from this worker.
                    val onCountriesLoaded: () -> Unit =
                        {
                            countriesLoaded = true
                            this@MainActivity.runOnUiThread {
                                try {
                                    setupCountryList()
                                } catch (e: java.lang.Exception) {
                                    Log.e(
                                        logTag,
                                        "Error displaying location list:" + e.toString()
                                    )
                                }
                            }
                        }
                    // countryCodes is replaced from the worker thread before the direct callback
                    // below reads it through setupCountryList.
                    countryCodes = LocationPrefs.loadLocations(this@MainActivity, onCountriesLoaded).toList()
                    onCountriesLoaded()
                    // Registration runs after the location load and is skipped if the load throws.
                    RegistrationManager.register(this@MainActivity)
                } catch (e: Exception) {
                    Log.e(
                        logTag,
                        "Error loading location list: " + e.toString()
                    )
                }
            }).start()
        }
    }

    // Converts the ad container's width to whole dp for the banner request, rounding down. For
    // example, 1080 px at density 2.625 gives 411.43 and returns 411. Before layout the width is
    // 0, so the full screen width is used instead.
    private fun getAdWidthDp(): Int {
        val display = windowManager.defaultDisplay
        val outMetrics =
            DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = (findViewById<View>(R.id.adView) as LinearLayout).width.toFloat()
        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        return (adWidthPixels / density).toInt()
    }

    // Reads the saved country, refreshes the header label and flag (which saves the code back),
    // and installs a fresh adapter over countryCodes with that country selected. Picking a row
    // saves and shows the new country and slides the picker away.
    private fun setupCountryList() {
        val selected_country = LocationPrefs.getSelectedCountry(this)
        setSelectedCountry(selected_country)
        countryAdapter = CountryAdapter(
            countryCodes,
            selected_country, this
        )
        countryAdapter!!.setOnCountrySelected { country_id: String ->
            setSelectedCountry(country_id)
            hideServerView(null)
        }
        val recyclerView: RecyclerView = findViewById<View>(R.id.recyclerView_country) as RecyclerView
        recyclerView.adapter = countryAdapter
        (findViewById<View>(R.id.recyclerView_country) as RecyclerView).adapter!!.notifyDataSetChanged()
    }

    // Installed as the rating overlay's click handler in onConnectionChanged; a null view does
    // nothing.
    fun clickRatingOverlay(v: android.view.View?) {
        if (v != null) {
            // The rate button opens the rating page and hides the overlay; a tap elsewhere on the
            // overlay does nothing.
            if (v.getId() == R.id.button_rateApp) {
                RatingHelper.openRating(this)
                RatingHelper.hideOverlay(this)
            }
        }
    }

    // Decides by service state. Connected or Disconnecting opens the disconnect dialog. Connecting
    // cancels by flagging a requested disconnect and stopping the VPN. Anything else, including no
    // service, starts a connection: the UI switches to Connecting, then VPN consent is requested.
    // The request code 1 must match the one onActivityResult checks.
    fun connect(v: android.view.View?) {
        if (AndroidOpenvpnService.instance != null) {
            if (AndroidOpenvpnService.instance?.getState() === AndroidOpenvpnService.ConnectionState.Connected
            ) {
                showDisconnectDialog()
                return
            }

            if (AndroidOpenvpnService.instance?.getState() === AndroidOpenvpnService.ConnectionState.Disconnecting) {
                showDisconnectDialog()
                return
            }
        }


        // check and cancel service if it's already running
        if (AndroidOpenvpnService.instance != null && AndroidOpenvpnService.instance?.getState() === AndroidOpenvpnService.ConnectionState.Connecting
        ) {
            try {
                // The flag is set before stopVpn so the service side sees the stop as
                // user-requested.
                AndroidOpenvpnService.setDisconnectRequested(true)
                AndroidOpenvpnService.instance?.stopVpn()
            } catch (e: java.lang.Exception) {
                Log.e(
                    logTag,
                    "Error while trying to disconnect: " + e.toString()
                )
            }
        } else {
            analytics?.logEvent("start_connecting", Bundle())
            // The Connecting UI is shown before the consent screen, so a refusal must undo it;
            // onActivityResult does that with onDisconnected.
            beginConnecting(true)
            val prepareIntent = VpnService.prepare(this.applicationContext)
            if (prepareIntent != null) {
                this.startActivityForResult(prepareIntent, 1)
            } else {
                // prepare returns null when consent is already held; calling onActivityResult
                // directly with RESULT_OK lets both paths share one start routine.
                onActivityResult(1, Activity.RESULT_OK, null)
            }
        }
     }

    // The view argument is ignored; the actual stop happens 330 ms later on a worker thread
    // through beginDisconnect.
    fun disconnect(v: android.view.View?) {
        beginDisconnect(true)
    }

    // Reports the dismissal first, then fades the overlay out; it is set to GONE only when the
    // fade ends, so it stays visible while animating.
    fun dismissRateOverlay(v: android.view.View?) {
        RatingHelper.onOverlayDismissed(this)

        // hide with animation
        val myAnim: Animation =
            AnimationUtils.loadAnimation(this, R.anim.fadeout_fast)
        myAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                (findViewById<View>(R.id.rating_overlay) as ConstraintLayout).visibility =
                    android.view.View.GONE
            }
        })
        (findViewById<View>(R.id.rating_overlay) as ConstraintLayout).startAnimation(
            myAnim
        )
    }

    // The main view fades in and is made visible at once, while the picker slides out and becomes
    // INVISIBLE only when its animation ends. onBackPressed reads the picker's visibility to
    // choose between closing it and the exit prompt.
    fun hideServerView(v: android.view.View?) {
        // hide country selector and show the main view
        val anim_in: Animation? = AnimationUtils.loadAnimation(this, R.anim.fadein_fast)
        val anim_out: Animation? =
            AnimationUtils.loadAnimation(this, R.anim.pushright_outtoright)
        anim_out!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                (findViewById<View>(R.id.view_countrySelector) as ConstraintLayout).visibility =
                    android.view.View.INVISIBLE
            }
        })
        (findViewById<View>(R.id.scrollView_main) as ScrollView).startAnimation(anim_in)
        (findViewById<View>(R.id.view_countrySelector) as ConstraintLayout).startAnimation(
            anim_out
        )
        (findViewById<View>(R.id.scrollView_main) as ScrollView).visibility = android.view.View.VISIBLE
    }

    // Opens the drawer from the start edge; onBackPressed closes it from the same edge.
    fun menuButtonClick(v: android.view.View?) {
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).openDrawer(GravityCompat.START)
    }

    // Both callbacks only trigger updateConnectionStats, which re-reads the service state. With no
    // running service this is a no-op, and onDestroy detaches both callbacks again.
    fun registerServiceCallbacks() {
        AndroidOpenvpnService.instance?.setStateCallback(object :
                AndroidOpenvpnService.StateCallback {
                override fun onStateChanged() {
                    updateConnectionStats()
                }
            })
        AndroidOpenvpnService.instance?.setConnectionCallback(object :
                AndroidOpenvpnService.ConnectionCallback {
                override fun onConnectionChanged() {
                    updateConnectionStats()
                }
            })
    }

    // Does nothing while a dialog is already open. The dialog hosts an ad container; confirming
    // shows the disconnect interstitial, flags the disconnect as user-requested and stops the VPN
    // through disconnect(). The flag is set right after show(), and the dismiss listener clears it
    // for confirm, cancel and back alike.
    fun showDisconnectDialog() {
        if (!disconnectDialogShown) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.new_version)

            // add ads to disconnect
            val ll: LinearLayout = LinearLayout(this)
            ll.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            adManager.loadDialogAd(
                ll,
                this,
                this
            )
            builder.setView(ll)
            builder.setPositiveButton(
                "Disconnect!",
                DialogInterface.OnClickListener { dialog, which ->
                    adManager.showInterstitial(
                        "disconnect_interstitial",
                        this,
                        this,
                        true
                    )

                    // mark the disconnect as requested and disconnect
                    AndroidOpenvpnService.setDisconnectRequested(true)
                    disconnect(null)
                })
            builder.setNegativeButton(
                "Cancel",
                CancelDismissListener()
            )
            builder.setOnDismissListener { dialog -> disconnectDialogShown = false }
            builder.create().show()
            disconnectDialogShown = true
        }
    }

    // Button handler that only dismisses; shared by the Cancel buttons of the disconnect and
    // feedback dialogs.
    private class CancelDismissListener :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    // Handles only request code 1, whether it comes from the consent screen or from connect()
    // directly. On consent it clears flagShown so the header flag is redrawn, shows the connect
    // interstitial, and starts the service with the saved country and the CONNECT_VPN_ACTION
    // action. The ConnectListener is assigned before startService so it is already in place when
    // the service starts.
    override fun onActivityResult(
        request_code: Int,
        result_code: Int,
        data: android.content.Intent?
    ) {
        if (request_code == 1) {
            if (result_code == Activity.RESULT_OK) {
                flagShown = false

                // start service
                adManager.showInterstitial(
                    "connect_interstitial",
                    this,
                    this,
                    false
                )
                val startIntent =
                    android.content.Intent(this, AndroidOpenvpnService::class.java)
                startIntent.putExtra("country", LocationPrefs.getSelectedCountry(this))
                startIntent.setAction("CONNECT_VPN_ACTION")
                connectListener = object :
                    ConnectListener {
                    override fun onVpnStarted() {
                        registerServiceCallbacks()
                        updateConnectionStats()
                    }
                }
                this.startService(startIntent)
            } else {
                // Consent was refused: no service starts, so go back from Connecting here.
                onDisconnected(true)
            }
        }
    }

    // Back handling follows a fixed order: first close an open drawer, then close the country
    // picker, and only then show the exit prompt.
    override fun onBackPressed() {
        if ((findViewById<View>(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
            return
        }
        val currentVisibility =
            (findViewById<View>(R.id.view_countrySelector) as ConstraintLayout).visibility
        if (currentVisibility == android.view.View.VISIBLE) {
            hideServerView(null)
        } else {
            showExitPrompt()
        }
    }

    // Detaches the listener and both service callbacks so the running service no longer calls into
    // this destroyed activity; the VPN itself is not stopped.
    override fun onDestroy() {
        adManager.destroy(this)
        super.onDestroy()
        connectListener = null
        AndroidOpenvpnService.instance?.setConnectionCallback(null)
        AndroidOpenvpnService.instance?.setStateCallback(null)

    }

    // setIntent makes later getIntent reads, such as the "disconnect" check in onResume, see the
    // new extras instead of the launch intent's.
    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            if (intent.hasExtra("disconnect")) {
                showDisconnectDialog()
            }
        }
        this.setIntent(intent)
    }

    // The next poll tick sees resumed false and stops rescheduling, so the stats loop pauses with
    // the screen.
    override fun onPause() {
        resumed = false
        super.onPause()
    }

    // Restarts the stats poll and shows the resume interstitial unless the intent carries
    // "disconnect". The skip flag works once: a skipped resume clears it, so the next resume shows
    // the ad again. It then preloads the interstitial for the likely next action: the disconnect
    // one plus the connected ad when connected, otherwise the connect one.
    override fun onResume() {
        resumed = true
        super.onResume()
        updateConnectionStats()
        val connected =
            AndroidOpenvpnService.instance?.getState() === AndroidOpenvpnService.ConnectionState.Connected
        if(!intent.hasExtra("disconnect")) {
            if (!adManager.isResumeAdSkipped()) {
                adManager.showResumeInterstitial(
                    this,
                    this,
                    connected
                )
            } else {
                adManager.setResumeAdSkipped(false)
            }
        }
        if (connected) {
            adManager.loadInterstitial(
                "disconnect_interstitial",
                this,
                this,
                true
            )
            adManager.loadConnectedAd(this, this)
        } else {
            adManager.loadInterstitial(
                "connect_interstitial",
                this,
                this,
                false
            )
        }
    }

    // Runs a one-second poll. Each call first reschedules itself and removes any pending tick, so
    // extra calls from callbacks never start a second loop. The loop ends when paused or when the
    // service is gone, because those returns come before the repost. The UI work then shows
    // traffic, duration, location and flag, and routes the service state into the matching
    // handler. Any exception in that work, such as a missing server, is swallowed.
    fun updateConnectionStats() {
        if (!resumed) return
        if (AndroidOpenvpnService.instance == null) return
        statsHandler.removeCallbacksAndMessages(null)
        statsHandler.postDelayed({ this@MainActivity.updateConnectionStats() }, 1000)
        // statsHandler already runs on the main thread, so this posts or runs immediately; it also
        // covers calls that arrive from service callbacks on other threads.
        this@MainActivity.runOnUiThread {
            try {
                if (AndroidOpenvpnService.instance == null) return@runOnUiThread

                // network stats
                if (AndroidOpenvpnService.instance!!.getBytesSent() != 0L) {
                    // formatBytes returns a pair: the first part fills the big number view and the
                    // second part is appended to the "Upload:" or "Download:" label.
                    val tx_stats =
                        TrafficFormatter.formatBytes(
                            AndroidOpenvpnService.instance!!.getBytesSent(),
                            false
                        )
                    val rx_stats =
                        TrafficFormatter.formatBytes(
                            AndroidOpenvpnService.instance!!.getBytesReceived(),
                            false
                        )
                    (findViewById<View>(R.id.text_uploadNumber) as TextView).setText(tx_stats.first)
                    (findViewById<View>(R.id.text_downloadNumber) as TextView).setText(rx_stats.first)
                    (findViewById<View>(R.id.text_downloadText) as TextView).setText(
                        "Download: " + rx_stats.second
                    )
                    (findViewById<View>(R.id.text_uploadText) as TextView).setText(
                        "Upload: " + tx_stats.second
                    )

                    // duration
                    (findViewById<View>(R.id.textView_durationValue) as TextView).setText(
                        TrafficFormatter.formatDuration(
                            System.currentTimeMillis() - AndroidOpenvpnService.instance!!.getConnectedSince()
                        )
                    )

                    // location
                    val country_code =
                        AndroidOpenvpnService.instance!!.getServer()!!.getCountryCode()!!.toLowerCase()
                    (findViewById<View>(R.id.textView_locationValue) as TextView).setText(
                        CountryData.getCountryNames()[country_code] + ", " + AndroidOpenvpnService.instance!!
                            .getServer()!!.getCity()
                    )

                    // main header flag
                    if (!flagShown) {
                        // Set before drawing, so even if drawing throws, the flag is not tried
                        // again until onActivityResult resets it.
                        flagShown = true
                        val flag_drawable = CountryData.getFlag(
                            this,
                            country_code
                        )
                        // The flag is drawn at its intrinsic size into a bitmap, which is then
                        // scaled to a square the height of one header text line. For example, a 48
                        // px line height gives a 48x48 icon at the right of the header.
                        val bitmap: Bitmap = Bitmap.createBitmap(
                            flag_drawable!!.intrinsicWidth,
                            flag_drawable.intrinsicHeight,
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(bitmap)
                        flag_drawable.setBounds(
                            0, 0,
                            flag_drawable.intrinsicWidth,
                            flag_drawable.intrinsicHeight
                        )
                        flag_drawable.draw(canvas)
                        val text_height: Int =
                            (findViewById<View>(R.id.textView_serverHeader) as TextView).lineHeight
                        val flag_scaled: Drawable =
                            BitmapDrawable(
                                resources,
                                Bitmap.createScaledBitmap(bitmap, text_height, text_height, true)
                            )
                        (findViewById<View>(R.id.textView_serverHeader) as TextView).setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            flag_scaled,
                            null
                        )
                    }
                }

                // connecting
                val new_state =
                    AndroidOpenvpnService.instance?.getState()
                        ?: return@runOnUiThread
                // Only three states are dispatched; Disconnecting leaves the screen as it is.
                // Every tick repeats the call, and updateState ignores repeats of the state
                // already drawn.
                if (new_state === AndroidOpenvpnService.ConnectionState.Disconnected) {
                    // resumed is always true here, since the poll stops when paused, so these
                    // transitions animate.
                    onDisconnectRequested(resumed)
                    return@runOnUiThread
                }
                if (new_state === AndroidOpenvpnService.ConnectionState.Connected) {
                    onConnectionChanged(resumed)
                    return@runOnUiThread
                }
                if (new_state === AndroidOpenvpnService.ConnectionState.Connecting) {
                    beginConnecting(resumed)
                    return@runOnUiThread
                }
            } catch (e: Exception) {
            }
        }
    }


    // Returns immediately; the VPN is stopped on a separate thread after a 330 ms sleep, and an
    // interrupt or failure during that time is swallowed.
    private fun stopServiceDelayed() {
        val delay_thread = Thread(StopServiceRunnable())
        delay_thread.start()
    }

    // Holds no reference to the activity; it reaches the service only through its static instance.
    private class StopServiceRunnable :
        Runnable {
        override fun run() {
            try {
                Thread.sleep(330)
                AndroidOpenvpnService.instance?.stopVpn()
            } catch (e: java.lang.Exception) {
            }
        }
    }

    // The activity finishes right away, while the VPN stop still happens about 330 ms later.
    fun quitButtonClick(v: android.view.View?) {
        stopServiceDelayed()
        finish()
    }

    // Persists the code and then shows its name and flag; the name is looked up with the code
    // exactly as given, unlike the lower-cased lookup in updateConnectionStats.
    fun setSelectedCountry(country_code: String) {
        LocationPrefs.saveSelectedCountry(this, country_code)

        // display name
        (findViewById<View>(R.id.textView_changerLocation) as TextView).setText(
            CountryData.getCountryNames()[country_code]
        )

        // image
        val flag_drawable =
            CountryData.getFlag(this, country_code)
        (findViewById<View>(R.id.imageView_location) as ImageView).setImageDrawable(flag_drawable)
    }

    // Posted to the UI thread so worker threads can call it. OK, cancel and dismiss all hide the
    // rating overlay; since the OK button also dismisses, hideOverlay can run twice for one
    // dialog.
    fun showErrorDialog(title_id: Int, content_id: Int) {
        this@MainActivity.runOnUiThread {
            val builder = AlertDialog.Builder(this)
            val clickListener: () -> Unit =
                { RatingHelper.hideOverlay(this) }
            builder.setMessage(content_id).setTitle(title_id)
                .setPositiveButton("OK", { dialog, which -> clickListener() }).setOnCancelListener({ dialog -> clickListener() }).setOnDismissListener({ dialog -> clickListener() })
            builder.create().show()
        }
    }

    // Informational dialog for any thread; OK only dismisses it.
    fun showMessageDialog(
        title: String,
        content: String
    ) {
        this@MainActivity.runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(content).setTitle(title).setPositiveButton("OK",
                EmptyClickListener()
            )
            builder.create().show()
        }
    }

    // No-op button handler; the dialog still dismisses itself when the button is tapped.
    private class EmptyClickListener :
        DialogInterface.OnClickListener {

        override fun onClick(p0: DialogInterface?, p1: Int) {
        }
    }

    // Safe to call from worker threads, such as the feedback sender, because the work is posted to
    // the UI thread. It recolors the snackbar text when the text view is found, and any failure
    // silently drops the message.
    fun showSnackbar(message: String) {
        try {
            this@MainActivity.runOnUiThread {
                try {
                    val snack_msg = Snackbar.make(
                        (findViewById<View>(R.id.drawer_layout) as DrawerLayout),
                        message,
                        Snackbar.LENGTH_SHORT
                    )
                    val text_view: TextView? =
                        snack_msg.view.findViewById(R.id.snackbar_text)
                    if (text_view != null) {
                        text_view.setTextColor(this.resources.getColor(R.color.dark_almost_black))
                    }
                    snack_msg.show()
                } catch (e: java.lang.Exception) {
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    // Opens the page, screen or dialog for the tapped item, then closes the drawer for every item.
    // Returning false tells NavigationView not to mark the item as selected.
    override fun onNavigationItemSelected(menuItem: android.view.MenuItem): Boolean {
        when (menuItem.getItemId()) {
            R.id.nav_help ->

                // open help page
                this.startActivity(
                    android.content.Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://app.example/help")
                    )
                )
            R.id.nav_settings ->
                this.startActivity(
                    android.content.Intent(
                        this,
                        SettingsActivity::class.java
                    )
                )
            R.id.nav_about -> this.startActivity(
                android.content.Intent(
                    this,
                    AboutActivity::class.java
                )
            )
            // The overlay is hidden before the rating page opens, so it is gone when the user
            // returns.
            R.id.nav_rate -> {

                // like on google play
                analytics?.logEvent("nav_rate_clicked", Bundle())
                RatingHelper.hideOverlay(this)
                RatingHelper.openRating(this)
            }
            R.id.nav_feedback -> {

                // feedback
                analytics?.logEvent("feedback_dialog_open", Bundle())
                showFeedbackDialog(null)
            }
            R.id.nav_vote -> {

                // vote feature
                analytics?.logEvent("nav_vote_new_loc_clicked", Bundle())
                showRatePrompt()
            }
            // Opens the kill-switch screen; like every other item, it closes the drawer afterward.
            R.id.nav_kill_switch -> {
                startActivity(
                    android.content.Intent(
                        this,
                        KillSwitchActivity::class.java
                    )
                )
            }
        }
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        return false
    }

    // Returns at once when the state is already drawn, so repeated poll ticks cost nothing.
    // Otherwise it records the state, sets the status text, and builds a runnable that applies the
    // matching ConstraintSet, connect image and spinner. When animated, the runnable waits for a
    // decor-view post; beginDelayedTransition is called before the changes so the transition
    // captures the old layout as its start. connectionState changes before the visuals do.
    fun updateState(
        state: AndroidOpenvpnService.ConnectionState,
        animated: Boolean
    ) {
        // Identity comparison works because the states are enum constants.
        if (connectionState === state) return
        connectionState = state

        // update text
        if (state === AndroidOpenvpnService.ConnectionState.Disconnected) (findViewById<View>(R.id.textView_status) as TextView).setText(
            "Tap To Connect"
        )
        if (state === AndroidOpenvpnService.ConnectionState.Connected) (findViewById<View>(R.id.textView_status) as TextView).setText(
            this.getString(R.string.status_connected)
        )
        if (state === AndroidOpenvpnService.ConnectionState.Connecting) (findViewById<View>(R.id.textView_status) as TextView).setText(
            this.getString(R.string.status_connecting)
        )
        if (state === AndroidOpenvpnService.ConnectionState.Disconnecting) (findViewById<View>(R.id.textView_status) as TextView).setText(
            this.getString(R.string.status_disconnecting)
        )

        // visual change runnable
        val changeViewRunnable =
            Runnable {
                // update connection button and animation
                if (state === AndroidOpenvpnService.ConnectionState.Disconnected) {

                    // layout change
                    this.constraintSetMain!!.applyTo(findViewById<View>(R.id.main_constraintlayout) as ConstraintLayout)
                    (findViewById<View>(R.id.imageview_connect) as ImageView).setImageResource(
                        R.drawable.disabled_button_connect
                    )

                    // progressbar
                    val lastBounds: Rect = (findViewById<View>(R.id.progress_conn) as ProgressBar).getIndeterminateDrawable()
                        .getBounds()
                    (findViewById<View>(R.id.progress_conn) as ProgressBar).setIndeterminateDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.progress_spinner
                        )
                    )
                    (findViewById<View>(R.id.progress_conn) as ProgressBar).getIndeterminateDrawable()
                        .setBounds(lastBounds)
                }
                // Connected swaps in the connected layout, the enabled button image and the
                // connected spinner drawable.
                if (state === AndroidOpenvpnService.ConnectionState.Connected) {

                    // layout change
                    if (constraintSetConnected == null) {
                        constraintSetConnected = ConstraintSet()
                        constraintSetConnected!!.clone(this, R.layout.activity_main_connected)
                    }
                    constraintSetConnected!!.applyTo(findViewById<View>(R.id.main_constraintlayout) as ConstraintLayout)
                    (findViewById<View>(R.id.imageview_connect) as ImageView).setImageResource(
                        R.drawable.enabled_button_connect
                    )

                    // progressbar
                    val lastBounds: Rect = (findViewById<View>(R.id.progress_conn) as ProgressBar).getIndeterminateDrawable()
                        .getBounds()
                    (findViewById<View>(R.id.progress_conn) as ProgressBar).setIndeterminateDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.progress_spinner_connected
                        )
                    )
                    (findViewById<View>(R.id.progress_conn) as ProgressBar).getIndeterminateDrawable()
                        .setBounds(lastBounds)
                }
                // Connecting and Disconnecting share one layout; the button image is cleared to
                // transparent so only the spinner shows.
                if (state === AndroidOpenvpnService.ConnectionState.Disconnecting || state === AndroidOpenvpnService.ConnectionState.Connecting) {

                    // layout change
                    if (constraintSetDisconnecting == null) {
                        constraintSetDisconnecting = ConstraintSet()
                        constraintSetDisconnecting!!.clone(this, R.layout.activity_main_disconneting)
                    }
                    constraintSetDisconnecting!!.applyTo(findViewById<View>(R.id.main_constraintlayout) as ConstraintLayout)
                    (findViewById<View>(R.id.imageview_connect) as ImageView).setImageResource(
                        android.R.color.transparent
                    )

                    // progressbar
                    val lastBounds: Rect = (findViewById<View>(R.id.progress_conn) as ProgressBar).getIndeterminateDrawable()
                        .getBounds()
                    (findViewById<View>(R.id.progress_conn) as ProgressBar).setIndeterminateDrawable(
                        ContextCompat.getDrawable(this, R.drawable.progress_spinner_dis)
                    )
                    (findViewById<View>(R.id.progress_conn) as ProgressBar).getIndeterminateDrawable()
                        .setBounds(lastBounds)
                }
            }

        // animate
        if (animated) {
            // wait until the decor view has processed pending layout,
            // then animate the changes
            window.decorView.post {
                TransitionManager.beginDelayedTransition(
                    findViewById<View>(R.id.main_constraintlayout) as ConstraintLayout
                )
                changeViewRunnable.run()
            }
        } else {
            // run directly without animation
            changeViewRunnable.run()
        }
    }

    // Both branches set connected and draw Connected, animated or not; once connected is true,
    // later calls do nothing.
    fun onConnected(animated: Boolean) {
        if (!connected && animated) {
            connected = true

            updateState(
                AndroidOpenvpnService.ConnectionState.Connected,
                true
            )
        } else if (!connected) {
            connected = true
            updateState(
                AndroidOpenvpnService.ConnectionState.Connected,
                false
            )
        }
    }

    private fun onAdLayoutChanged() {
        // nothing to do when the ad layout height changes
    }

    // The interstitial shows only when leaving a connection while resumed and only when the
    // service has flagged both a requested disconnect and a pending ad. Both flags are cleared
    // first, so later poll ticks in Disconnected cannot show it again. The ad appears after 2 s,
    // then the screen switches to Disconnected.
    fun onDisconnectRequested(animated: Boolean) {
        // interstitial ad on disconnect
        if (connected && animated && AndroidOpenvpnService.isDisconnectRequested() && AndroidOpenvpnService.isDisconnectAdPending()) {
            AndroidOpenvpnService.setDisconnectRequested(false)
            AndroidOpenvpnService.setDisconnectAdPending(false)
            uiHandler.postDelayed({
                adManager.showInterstitial(
                    "disconnect_interstitial",
                    this,
                    this,
                    true
                )
            }, 2000)
        }
        onDisconnected(animated)
    }

    // Both branches clear connected the same way; updateState then redraws the Disconnected state
    // only if it is not already shown.
    fun onDisconnected(animated: Boolean) {
        if (animated && connected) {
            connected = false
        } else if (connected) {
            connected = false
        }
        updateState(
            AndroidOpenvpnService.ConnectionState.Disconnected,
            animated
        )
    }

    // The one-time connect effects run only on the first Connected tick while resumed. After 1 s
    // ads preload, after 1.25 s analytics are logged, and after 4.5 s the rating overlay fades in
    // if RatingHelper allows it. onConnected then sets connected, so later ticks skip the block.
    // If the first Connected tick arrives while not resumed, the block is skipped for that
    // connection.
    fun onConnectionChanged(animated: Boolean) {
        if (!connected && animated) {
            RatingHelper.onVpnConnected(
                this,
                analytics
            )
            uiHandler.postDelayed({
                try {
                    adManager.setLastConnectTime(
                        System.currentTimeMillis()
                    )
                    // analytics
                    val bundle = Bundle()
                    // Whole seconds rounded up. For example, connectedSince minus
                    // connectStartTime of 2300 ms gives 2.3, which becomes 3.
                    val connect_duration_s =
                        Math.ceil(
                            ((AndroidOpenvpnService.instance!!
                                .getConnectedSince() - AndroidOpenvpnService.instance!!.getConnectStartTime()).toDouble() / 1000.0)
                        ).toInt()
                    // Nothing is logged when the connect duration is zero or negative.
                    if (connect_duration_s <= 0) return@postDelayed
                    bundle.putInt("connect_duration", connect_duration_s)
                    bundle.putString(
                        "country",
                        AndroidOpenvpnService.instance!!.getServer()!!
                            .getCountryCode()
                    )
                    analytics?.logEvent("connected", bundle)
                } catch (e: java.lang.Exception) {
                }
            }, 1250)
            // show the rating overlay after 4.5s
            if (RatingHelper.shouldShowOverlay(this)) uiHandler.postDelayed(
                {
                    val myanim: Animation? = AnimationUtils.loadAnimation(this, R.anim.fadein_fast)
                    (findViewById<View>(R.id.rating_overlay) as ConstraintLayout).setOnClickListener { view ->
                        clickRatingOverlay(view)
                    }
                    (findViewById<View>(R.id.rating_overlay) as ConstraintLayout).startAnimation(
                        myanim
                    )
                    (findViewById<View>(R.id.rating_overlay) as ConstraintLayout).visibility =
                        android.view.View.VISIBLE
                }, 4500
            )
            uiHandler.postDelayed(
                {
                    adManager.loadInterstitial(
                        "disconnect_interstitial",
                        this,
                        this,
                        true
                    )
                    adManager.loadConnectedAd(
                        this,
                        this
                    )
                }, 1000
            )
        }
        onConnected(animated)
    }

    // Only the status text changes here; connectionState stays the same until the poll later sees
    // a new service state. The stop itself is delayed by stopServiceDelayed.
    fun beginDisconnect(animated: Boolean) {
        (findViewById<View>(R.id.textView_status) as TextView).setText("Disconnecting")
        stopServiceDelayed()
    }

    // start connecting with gui progress
    fun beginConnecting(animated: Boolean) {
        // Called by connect() before consent and by every poll tick while the service reports
        // Connecting; repeats are ignored by updateState.
        updateState(
            AndroidOpenvpnService.ConnectionState.Connecting,
            animated
        )
    }

    // If not yet rated, asks the user to rate first. Accepting marks the rating through the
    // editor, opens the vote screen without a transition animation and hides the rating overlay,
    // while declining only closes the dialog. A user who has already rated goes straight to the
    // vote screen.
    fun showRatePrompt() {
        val shared_prefs =
            PreferenceManager.getDefaultSharedPreferences(this)
        if (!RatingHelper.isRated(shared_prefs)) {
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(this).setTitle(R.string.vote_newloc_message).setMessage(R.string.vote_newloc_desc)
                    .setPositiveButton("Ok, I'll Rate") { di, i ->
                        // close dialog
                        di.dismiss()

                        // analytics
                        analytics?.logEvent("vote_loc_rated", Bundle())

                        // rate app
                        val editor = shared_prefs.edit()
                        RatingHelper.setRated(editor)

                        // start activity
                        val voteIntent = android.content.Intent(this, VoteLocationActivity::class.java)
                        voteIntent.flags = android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
                        this.startActivity(voteIntent)
                        RatingHelper.hideOverlay(this)
                    }
                    .setNegativeButton("No, thanks!") { di, i ->
                        // analytics
                        analytics?.logEvent("vote_loc_dont_rate", Bundle())
                        // close dialog
                        di.dismiss()
                    }
            builder.create().show()
        } else {
            this.startActivity(android.content.Intent(this, VoteLocationActivity::class.java))
        }
    }

    // Builds a two-field form for an optional e-mail and a five-line message. Send shows a
    // non-cancelable progress dialog. A message that is blank after trimming closes it without
    // sending. Otherwise the trimmed length is logged, and a worker thread sends both trimmed
    // fields, dismisses the progress on the UI thread and reports the result with a snackbar.
    fun showFeedbackDialog(v: android.view.View?) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.feedback_subject)

        // set dialog message
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        // email input
        val email = android.widget.EditText(this)
        email.setHint("E-Mail in case you wish a response")
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        layout.addView(email)

        // message input
        val input = EditText(this)
        input.setHint(R.string.feedback_message)
        input.setInputType(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        )
        input.setSingleLine(false)
        input.setLines(5)
        input.setMaxLines(5)
        input.setGravity(Gravity.LEFT or Gravity.TOP)
        input.setImeOptions(EditorInfo.IME_ACTION_SEND)
        layout.addView(input)
        alertDialogBuilder.setView(layout)
        alertDialogBuilder
            .setPositiveButton("Send") { dialog, id ->
                val pd = ProgressDialog(this)
                pd.setTitle("Collecting Infos")
                pd.setMessage("Please wait while the App collects Infos and sends your request...")
                pd.setCancelable(false)
                pd.show()

                // get message
                val message: String = input.getText().toString()
                // Only the trimmed text is sent and measured; for example "  hi  " is sent as "hi"
                // and logged with length 2.
                val trim_message: String = message.trim()
                if (trim_message == "") {  // dont send empty messages
                    pd.dismiss()
                    return@setPositiveButton
                }

                // analytics
                val bundle = Bundle()
                bundle.putInt("length", trim_message.length)
                analytics?.logEvent("feedback_dialog_sent", bundle)
                Thread(Runnable {
                    try { // send message
                        val api_success: Boolean =
                            APIClient.sendFeedback(this.getApplicationContext(), trim_message, email.getText().toString().trim())
                        this@MainActivity.runOnUiThread {
                            pd.dismiss()
                        }
                        // The snackbar can be shown from this worker thread because showSnackbar
                        // posts to the UI thread.
                        if (!api_success) showSnackbar("Sorry, there was an error submitting your Feedback!") else showSnackbar(
                            "Thanks for your Feedback!"
                        )
                    } catch (e: java.lang.Exception) {
                    }
                }).start()
            }
            .setNegativeButton("Cancel", CancelDismissListener())

        // show dialog
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    // Mirror of hideServerView: the picker slides in and is visible at once, while the main view
    // fades out and becomes INVISIBLE only when its animation ends.
    fun showServerView(v: android.view.View?) {
        val anim_in: Animation? = AnimationUtils.loadAnimation(this, R.anim.pushleft_infromleft)
        val anim_out: Animation? = AnimationUtils.loadAnimation(this, R.anim.fadeout_fast)
        anim_out!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                (findViewById<View>(R.id.scrollView_main) as ScrollView).visibility = android.view.View.INVISIBLE
            }
        })
        (findViewById<View>(R.id.scrollView_main) as ScrollView).startAnimation(
            anim_out
        )
        (findViewById<View>(R.id.view_countrySelector) as ConstraintLayout).startAnimation(anim_in)
        (findViewById<View>(R.id.view_countrySelector) as ConstraintLayout).visibility =
            android.view.View.VISIBLE
    }

    // Users who have not rated get a rate-or-exit dialog; those who have rated leave at once.
    // Rating saves the flag before opening the store app, and falls back to a browser intent if no
    // store activity is installed. The rate path does not finish the activity.
    private fun showExitPrompt() {
        val sharedPreferencesManager = SharedPreferencesManager(this)

        val user: UserSharedPreferences =
            sharedPreferencesManager.get_shared_preferences()

        if (!user.isRate()) {
            val exitDialog = AlertDialog.Builder(this)

            exitDialog.setMessage("If you like this App,Rate us on google play,thank you")

            exitDialog.setPositiveButton("Rate App!") { dialog, i ->

                dialog.dismiss()
                // The flag is saved to preferences before leaving, so the prompt does not return
                // on the next back press.
                user.setRate(true)

                sharedPreferencesManager.set_shared_preferences(user)

                val uri = Uri.parse("market://details?id=com.example.vpn")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.setPackage("com.android.vending")
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.cloudy.pro")))
                }


            }

            exitDialog.setNegativeButton("exit!") { dialog, which ->
                dialog.dismiss()
                finish()
            }
            exitDialog.show()
        } else {
            finish()
        }
    }
}
