/*
 * Turns byte counts and durations into display strings, always with US number formatting.
 */
package com.vallavel.vpn

import java.util.Locale

object TrafficFormatter {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /** The number and its unit, in steps of 1000, or of 1024 (KiB, MiB…) when binary. */
    fun formatBytes(bytes: Long, binary: Boolean): Pair<String, String> {
        val step = if (binary) 1024.0 else 1000.0
        var value = bytes.toDouble()
        var unit = 0
        // E.g. 1536 bytes in binary: 1536 ≥ 1024 gives 1.5 and unit 1, so the result is ("1.5",
        // "KiB"). 999 bytes in decimal stay ("999", "B"). Values past TB keep growing in TB.
        while (value >= step && unit < units.size - 1) {
            value /= step
            unit++
        }
        val name = if (binary && unit > 0) units[unit].replace("B", "iB") else units[unit]
        return Pair(String.format(Locale.US, if (unit == 0) "%.0f" else "%.1f", value), name)
    }

    /** The time as hh:mm:ss. */
    fun formatDuration(ms: Long): String {
        val seconds = ms / 1000
        // E.g. 3,723,000 ms is 3723 s, which formats as "01:02:03"; hours aren't wrapped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
