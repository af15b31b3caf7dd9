/*
 * Exercises AnonymizerContext with a default Precision. For each time precision, the anonymized
 * epoch second must land at one of exactly two offsets from the input, and the readable form must
 * match an expected text. NOT_CAPTURED gives a dash, and a level neither method supports throws.
 * Under a German locale, the location keeps its "lat,long" form, matches the input at precision 7
 * and stays within 0.05 degrees at precision 3.
 */
package com.prirorel.ocl.anonymization

import android.location.Location
import com.prirorel.ocl.anonymization.Precision.TimePrecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AnonymizerContextTest {
    private val time = 1700000000L
    private val context = AnonymizerContext(Precision())

    @Test
    fun timeIsShiftedAndFormattedPerPrecision() {
        val day = 86400L
        // Each pair holds the two allowed shifts, down or up: HALF_DAY moves 1700000000 by -43200
        // or +46800 s. The upper shift is one unit larger than the lower except at HALF_MINUTE,
        // and FULL_PRECISION leaves the time as it is.
        val shifts = mapOf(
            TimePrecision.FIFTY_YEAR to (-18250 * day to 18251 * day), TimePrecision.HALF_YEAR to (-182 * day to 183 * day),
            TimePrecision.HALF_MONTH to (-15 * day to 16 * day), TimePrecision.HALF_DAY to (-12 * 3600L to 13 * 3600L),
            TimePrecision.HALF_HOUR to (-30 * 60L to 31 * 60L), TimePrecision.HALF_MINUTE to (-30L to 30L),
            TimePrecision.FULL_PRECISION to (0L to 0L),
        )
        shifts.forEach { (precision, shift) ->
            context.setTimeAnonymizerPrecision(precision)
            // anonymizeTime returns a string, so it is parsed back to seconds before the offset is
            // taken.
            val anonymized = context.anonymizeTime(Instant.ofEpochSecond(time)).toLong() - time
            assertTrue("$precision shifted by $anonymized", anonymized == shift.first || anonymized == shift.second)
        }
        // The HALF_HOUR expectation is built from the device's zone rather than written as fixed
        // text.
        val formats = mapOf(
            TimePrecision.NOT_CAPTURED to "NA", TimePrecision.FIFTY_YEAR to "2023", TimePrecision.HALF_MONTH to "Nov 2023",
            TimePrecision.HALF_DAY to "2023-11-14",
            TimePrecision.HALF_HOUR to LocalDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneId.systemDefault()).toString(),
        )
        formats.forEach { (precision, text) ->
            context.setTimeAnonymizerPrecision(precision)
            assertEquals(text, context.getHumanReadableTime(time))
        }
        context.setTimeAnonymizerPrecision(TimePrecision.NOT_CAPTURED)
        // With NOT_CAPTURED, the time itself becomes a dash, while its readable form is NA.
        assertEquals("-", context.anonymizeTime(Instant.ofEpochSecond(time)))

        // Precision number 3 maps to a level that neither anonymizeTime nor getHumanReadableTime
        // handles, so both must throw UnsupportedOperationException.
        context.setTimeAnonymizerPrecision(TimePrecision.valueOf(3))
        assertThrows(UnsupportedOperationException::class.java) { context.anonymizeTime(Instant.ofEpochSecond(time)) }
        assertThrows(UnsupportedOperationException::class.java) { context.getHumanReadableTime(time) }
    }

    /** A device locale with a decimal comma must not change the "lat,long" form. */
    @Test
    @Config(qualifiers = "de-rDE")
    fun locationNoiseFollowsThePrecision() {
        // Confirms that the qualifier really switched the default locale; otherwise the
        // decimal-comma case would not be tested.
        assertEquals(Locale.GERMANY, Locale.getDefault())
        val location = Location("").apply { latitude = 52.3702; longitude = 4.8952 }
        // Precision 0 turns any location into a dash, and a null location gives a dash even at
        // precision 7.
        context.setLocationAnonymizerPrecision(0)
        assertEquals("-", context.anonymizeLocation(location))
        context.setLocationAnonymizerPrecision(7)
        assertEquals("-", context.anonymizeLocation(null))
        val (lat, long) = context.anonymizeLocation(location).split(",").map { it.toDouble() }
        assertTrue(abs(lat - 52.3702) < 1e-5 && abs(long - 4.8952) < 1e-5)
        context.setLocationAnonymizerPrecision(3)
        val (noisyLat, noisyLong) = context.anonymizeLocation(location).split(",").map { it.toDouble() }
        // At precision 3, each coordinate may move by up to 0.05 degrees, with the same 1e-5
        // slack.
        assertTrue(abs(noisyLat - 52.3702) <= 0.05 + 1e-5 && abs(noisyLong - 4.8952) <= 0.05 + 1e-5)
    }
}
