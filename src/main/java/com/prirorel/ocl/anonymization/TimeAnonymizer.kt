/*
 * Turns an Instant into an anonymized epoch-second string by moving it forward or backward by an
 * amount tied to the configured precision. getHumanReadableTime turns an epoch second back into
 * text whose coarseness follows that same precision. Both methods read the mutable timePrecision,
 * so calling setTimePrecision changes every later call to either one. A null precision sends both
 * methods to their else branch, which throws UnsupportedOperationException.
 */
package com.prirorel.ocl.anonymization

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

class TimeAnonymizer(private var timePrecision: Precision.TimePrecision?) :
    Anonymizer<Instant> {

    /**
     * Supplies the doubles that getRandomNumber scales; anonymize uses only the sign of the scaled
     * result.
     */
    private val random = SecureRandom()

    fun setTimePrecision(tp: Precision.TimePrecision?) {
        timePrecision = tp
    }

    // Shifts the time by a fixed offset whose direction depends on the sign of a random number
    override fun anonymize(data: Instant): String {
        var time: Instant = data
        var timeString = ""
        var randomNumber = 0
        when (timePrecision) {
            // NOT_CAPTURED returns a dash instead of a number, so the result is not always
            // parseable as a Long.
            Precision.TimePrecision.NOT_CAPTURED -> timeString = "-"
            Precision.TimePrecision.FIFTY_YEAR -> {
                // The backward branch runs only when the scaled value truncates to -1 or below.
                // For example, nextDouble 0.3 gives 0.3*100-50 = -20, which subtracts 18250 days.
                // A nextDouble of 0.495 gives -0.5, which toInt turns into 0, so the time moves
                // forward 18251 days.
                randomNumber = getRandomNumber(-50, 50)
                time = if (randomNumber < 0) time.minus(50 * 365L, ChronoUnit.DAYS)
                else time.plus(50 * 365L + 1, ChronoUnit.DAYS)
                timeString = time.epochSecond.toString()
            }
            Precision.TimePrecision.HALF_YEAR -> {
                randomNumber = getRandomNumber(-6, 6)
                // The two directions differ here: 182 days back or 183 days forward.
                time = if (randomNumber < 0) time.minus(6 * 30L + 2, ChronoUnit.DAYS)
                else time.plus(6 * 30L + 3, ChronoUnit.DAYS)
                timeString = time.epochSecond.toString()
            }
            Precision.TimePrecision.HALF_MONTH -> {
                randomNumber = getRandomNumber(-15, 15)
                // The backward and forward amounts are unequal here as well: 15 days back versus
                // 16 days forward.
                time = if (randomNumber < 0) time.minus(15L, ChronoUnit.DAYS)
                else time.plus(16L, ChronoUnit.DAYS)
                timeString = time.epochSecond.toString()

            }
            Precision.TimePrecision.HALF_DAY -> {
                randomNumber = getRandomNumber(-12, 12)
                // The shift is 12 hours backward or 13 hours forward.
                time = if (randomNumber < 0) time.minus(12L, ChronoUnit.HOURS)
                else time.plus(13L, ChronoUnit.HOURS)
                timeString = time.epochSecond.toString()

            }
            Precision.TimePrecision.HALF_HOUR -> {
                randomNumber = getRandomNumber(-30, 30)
                time = if (randomNumber < 0) time.minus(30L, ChronoUnit.MINUTES)
                else time.plus(31L, ChronoUnit.MINUTES)
                timeString = time.epochSecond.toString()

            }
            Precision.TimePrecision.HALF_MINUTE -> {
                randomNumber = getRandomNumber(-30, 30)
                // This branch shifts by the same 30 seconds in either direction.
                time = if (randomNumber < 0) time.minus(30L, ChronoUnit.SECONDS)
                else time.plus(30L, ChronoUnit.SECONDS)
                timeString = time.epochSecond.toString()

            }
            Precision.TimePrecision.FULL_PRECISION -> {
                // No shift is applied; taking epochSecond drops any sub-second part of the
                // Instant.
                timeString = time.epochSecond.toString()

            }
            else -> {
                throw UnsupportedOperationException("Unsupported precision")
            }
        }
        return timeString
    }

    fun getHumanReadableTime(epochSecond: Long): String {
        val time = Instant.ofEpochSecond(epochSecond)
        var timeString = ""
        var dateTimeFormatter: DateTimeFormatter? = null
        when (timePrecision) {
            Precision.TimePrecision.NOT_CAPTURED -> timeString = "NA"
            Precision.TimePrecision.FIFTY_YEAR, Precision.TimePrecision.HALF_YEAR -> {
                // FIFTY_YEAR and HALF_YEAR both show only the year, read in UTC; for example,
                // epoch second 0 gives 1970.
                dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneId.of("UTC"))
                timeString = dateTimeFormatter.format(time)
            }
            Precision.TimePrecision.HALF_MONTH -> {
                dateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy").withZone(ZoneId.of("UTC"))
                timeString = dateTimeFormatter.format(time)
            }
            Precision.TimePrecision.HALF_DAY -> {
                dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.of("UTC"))
                timeString = dateTimeFormatter.format(time)
            }
            Precision.TimePrecision.HALF_HOUR, Precision.TimePrecision.HALF_MINUTE, Precision.TimePrecision.FULL_PRECISION -> {
                // The finest precisions format in the JVM's default zone rather than UTC. The same
                // epoch second can therefore read differently on machines with different zone
                // settings.
                dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())
                timeString = dateTimeFormatter.format(time)
            }
            else -> {
                throw UnsupportedOperationException("Unsupported precision")
            }
        }
        return timeString
    }

    private fun getRandomNumber(min: Int, max: Int): Int {
        // Scales a double in [0, 1) into [min, max). toInt truncates toward zero, so any value
        // between -1 and 0 becomes 0, and max itself is never returned.
        return (random.nextDouble() * (max - min) + min).toInt()
    }
}
