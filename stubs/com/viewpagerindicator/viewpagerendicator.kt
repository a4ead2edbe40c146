/*
 * Stand-in for viewpagerendicator, a closed class that no registry serves; nothing in the app reads what it does.
 */
package com.viewpagerindicator

import android.app.Activity

object viewpagerendicator {
    fun init(activity: Activity) {}
}
