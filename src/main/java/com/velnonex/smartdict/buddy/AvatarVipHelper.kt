/*
 * Maps a membership code and an optional expiry string to NONE, VIP or SVIP. Codes 3 and 4 grant
 * membership outright, with 4 as SVIP. Codes 1 and 2 grant it only while the parsed expiry time
 * lies in the future, with 2 as SVIP. Every other code returns NONE.
 */
package com.velnonex.smartdict.buddy

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object AvatarVipHelper {

    fun getVipKind(code: Int, expiryDate: String?): AvatarVipKind {
        // Code 4 sets both flags and code 2 sets only the SVIP flag; that flag decides the level
        // in the expiry branch below.
        val baseVip = code == 3 || code == 4
        val baseSvip = code == 2 || code == 4
        if (baseVip) {
            return if (baseSvip) AvatarVipKind.SVIP else AvatarVipKind.VIP
        }
        if (code == 1 || code == 2) {
            val raw = expiryDate?.trim().orEmpty()
            if (raw.isNotEmpty()) {
                // Tries an ISO instant, then an offset date-time, then a local date-time, then a
                // bare date at local midnight; e.g. "2030-01-01 12:00:00" becomes
                // "2030-01-01T12:00:00" in the third step. Unparseable text gives 0, which is in
                // the past and so yields NONE.
                val endMs = try {
                    Instant.parse(raw).toEpochMilli()
                } catch (e: Throwable) {
                    try {
                        OffsetDateTime.parse(raw).toInstant().toEpochMilli()
                    } catch (e: Throwable) {
                        try {
                            LocalDateTime.parse(
                                raw.replace(" ", "T").take(19),
                                DateTimeFormatter.ISO_LOCAL_DATE_TIME
                            ).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        } catch (e: Throwable) {
                            try {
                                LocalDate.parse(raw.take(10))
                                    .atStartOfDay(ZoneId.systemDefault())
                                    .toInstant()
                                    .toEpochMilli()
                            } catch (e: Throwable) {
                                0L
                            }
                        }
                    }
                }
                if (endMs > System.currentTimeMillis()) {
                    return if (baseSvip) AvatarVipKind.SVIP else AvatarVipKind.VIP
                }
            }
        }
        return AvatarVipKind.NONE
    }
}
