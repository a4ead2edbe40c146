/*
 * Stand-in for adiblock, a closed library that no registry serves; nothing in the app reads what it does.
 */
package com.vallavel.vpn

import android.app.Activity

object adiblock {
    fun lock(activity: Activity) {}
}
