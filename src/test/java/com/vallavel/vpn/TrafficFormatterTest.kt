/*
 * Checks TrafficFormatter. With false, byte units step by 1000, so 1000 gives 1.0 KB. With true,
 * they step by 1024, so 1000 stays 1000 B and 1,572,864 is 1.5 MiB. Durations drop leftover
 * milliseconds (59,999 is 00:00:59), and hours run past 24 (93,665,000 is 26:01:05).
 */
package com.vallavel.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

class TrafficFormatterTest {
    @Test
    fun bytesStepUpByTheirBaseAndDurationIsHoursMinutesSeconds() {
        assertEquals(Pair("999", "B"), TrafficFormatter.formatBytes(999, false))
        assertEquals(Pair("1.0", "KB"), TrafficFormatter.formatBytes(1000, false))
        assertEquals(Pair("2.5", "GB"), TrafficFormatter.formatBytes(2_500_000_000, false))
        assertEquals(Pair("1000", "B"), TrafficFormatter.formatBytes(1000, true))
        assertEquals(Pair("1.5", "MiB"), TrafficFormatter.formatBytes(1_572_864, true))
        assertEquals("00:00:59", TrafficFormatter.formatDuration(59_999))
        assertEquals("26:01:05", TrafficFormatter.formatDuration(93_665_000))
    }
}
