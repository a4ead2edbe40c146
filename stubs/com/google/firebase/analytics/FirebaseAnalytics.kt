/*
 * Stand-in for Firebase Analytics, which no registry here serves: it writes each event to the log.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        /**
         * Gives a new object on each call, unlike Firebase, whose getInstance returns one shared
         * instance.
         */
        fun getInstance(context: Context) = FirebaseAnalytics()
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }
}
