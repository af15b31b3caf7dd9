/*
 * Holds a time level and a location level for anonymization, defaulting to HALF_MONTH and 3.
 * TimePrecision maps numeric values to named levels. LocationPrecision is a mutable integer level
 * whose seed gives a new random number on each read.
 */
package com.prirorel.ocl.anonymization

import java.security.SecureRandom

class Precision {
    var currentTimePrecision: TimePrecision? = null
        private set
    private var currentLocationPrecision: LocationPrecision

    constructor() {
        // valueOf(4) finds HALF_MONTH through the lookup map; values with no entry, such as 3 or
        // 7, return null.
        currentTimePrecision = TimePrecision.valueOf(4)
        currentLocationPrecision = LocationPrecision(3)
    }

    constructor(tp: TimePrecision?, lp: LocationPrecision) {
        currentTimePrecision = tp
        currentLocationPrecision = lp
    }

    /**
     * Exposes only the integer level, so callers cannot change the held LocationPrecision through
     * this object.
     */
    fun getCurrentLocationPrecisionValue(): Int {
        return currentLocationPrecision.currentLocationPrecision
    }

    /**
     * Precision levels applied when anonymizing time data, keyed by their numeric value.
     */
    enum class TimePrecision(
        val value: Int
    ) {
        NOT_CAPTURED(0), FIFTY_YEAR(1), HALF_YEAR(2), HALF_MONTH(4), HALF_DAY(5), HALF_HOUR(6), HALF_MINUTE(8), FULL_PRECISION(9);

        companion object {
            /**
             * Filled once when the companion initializes, with one entry per constant keyed by
             * value; the values are distinct, so no entry is overwritten.
             */
            private val map: MutableMap<Int, TimePrecision> = HashMap()

            init {
                for (timePrecision in values()) {
                    map[timePrecision.value] = timePrecision
                }
            }

            /**
             * Returns the timePrecision enum associated with the received value.
             *
             * @param timePrecision value of the desired timePrecision.
             * @return timePrecision enum associated with the received value.
             */
            fun valueOf(timePrecision: Int): TimePrecision? {
                return map[timePrecision]
            }
        }
    }

    class LocationPrecision {
        var currentLocationPrecision: Int
            private set

        constructor() {
            currentLocationPrecision = 3
        }

        constructor(precisionValue: Int) {
            currentLocationPrecision = precisionValue
        }

        fun setLocationPrecision(locationPrecision: Int) {
            currentLocationPrecision = locationPrecision
        }

        /**
         * A new SecureRandom is created on each access, so two reads give unrelated seeds.
         */
        val seed: Long
            get() = SecureRandom().nextLong()
    }

}
