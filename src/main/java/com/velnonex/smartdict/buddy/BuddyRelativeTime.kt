/*
 * Turns a server timestamp string into a short Chinese relative-time label. parseInstant accepts
 * several timestamp forms. formatRelative compares the parsed instant against the current clock
 * and picks a bucket by elapsed milliseconds. Once a timestamp is more than a week old, the label
 * falls back to a month-day date.
 */
package com.velnonex.smartdict.buddy

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object BuddyRelativeTime {

    /** Accepts ISO-8601 or `yyyy-MM-dd HH:mm:ss` timestamps; returns "" when unparseable. */
    fun formatRelative(serverTime: String?): String {
        val instant = parseInstant(serverTime) ?: return ""
        val now = System.currentTimeMillis()
        // A timestamp in the future gives a negative diff, which lands in the first bucket.
        val diff = now - instant.toEpochMilli()

        val min = 60_000L
        val hour = 60 * min
        val day = 24 * hour

        return when {
            // The buckets use elapsed time, not calendar days. 90 minutes gives "1 小时前", 30 hours
            // gives "昨天", and 3.5 days gives "3 天前".
            diff < 5 * min -> "刚刚"
            diff < hour -> "${diff / min} 分钟前"
            diff < day -> "${diff / hour} 小时前"
            diff < 2 * day -> "昨天"
            diff < 7 * day -> "${diff / day} 天前"
            else -> {
                // Older times show month and day in the device's zone, with no year.
                val cal = instant.atZone(ZoneId.systemDefault())
                "${cal.monthValue}月${cal.dayOfMonth}日"
            }
        }
    }

    fun parseInstant(serverTime: String?): Instant? {
        val raw = serverTime?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Replacing spaces turns the space-separated form into the ISO 'T' separator that the
        // parsers expect.
        val normalized = raw.replace(" ", "T")
        // The parsers are tried in order: explicit offset first, then an instant ending in Z, then
        // a bare local time read as UTC. Parse exceptions are swallowed, so only the overall
        // result is null.
        return runCatching { OffsetDateTime.parse(normalized).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(normalized) }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .toInstant(ZoneOffset.UTC)
            }.getOrNull()
    }
}
