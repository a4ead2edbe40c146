/*
 * Static lookup of location names and flag drawables, keyed by lowercase codes.
 */
package com.vallavel.vpn

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.util.Locale

/** Names and flags of the VPN locations: "auto" and the ISO country codes in lower case. */
object CountryData {
    /**
     * Built once, on first use: "auto" maps to "Auto", and each ISO code maps to its English
     * display name, e.g. "DE" becomes key "de" with "Germany".
     */
    private val names: Map<String, String> by lazy {
        mapOf("auto" to "Auto") +
            Locale.getISOCountries().associate { it.lowercase() to Locale("", it).getDisplayCountry(Locale.ENGLISH) }
    }

    fun getCountryNames(): Map<String, String> = names

    /** The drawable flag_<code>, or null where the app has none. */
    fun getFlag(context: Context, code: String): Drawable? {
        // getIdentifier returns 0 when no drawable of that name exists, so a code without flag art
        // yields null.
        val id = context.resources.getIdentifier("flag_$code", "drawable", context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }
}
