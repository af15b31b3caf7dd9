/*
 * Builds one TimeAnonymizer and one LocationAnonymizer from a Precision's starting time and
 * location levels, then forwards each call to one of them. The setters pass new levels straight to
 * those anonymizers, so changes apply to this instance only.
 */
package com.prirorel.ocl.anonymization

import android.location.Location
import java.time.Instant

/**
 * Anonymizes the data after converting into human readable value
 *
 */

class AnonymizerContext(precision: Precision) {
    private val timeAnonymizer: TimeAnonymizer = TimeAnonymizer(precision.currentTimePrecision)
    /**
     * The location level is passed as an Int, so later changes to the Precision's
     * LocationPrecision object do not reach this anonymizer.
     */
    private val locationAnonymizer: LocationAnonymizer = LocationAnonymizer(precision.getCurrentLocationPrecisionValue())

    fun setTimeAnonymizerPrecision(precision: Precision.TimePrecision?) {
        timeAnonymizer.setTimePrecision(precision)
    }

    fun setLocationAnonymizerPrecision(precision: Int) {
        locationAnonymizer.setLocationPrecision(precision)
    }

    fun anonymizeTime(data: Instant): String {
        return timeAnonymizer.anonymize(data)
    }

    fun getHumanReadableTime(epochSecond: Long): String {
        return timeAnonymizer.getHumanReadableTime(epochSecond)
    }

    fun anonymizeLocation(data: Location?): String {
        return locationAnonymizer.anonymize(data)
    }
}
