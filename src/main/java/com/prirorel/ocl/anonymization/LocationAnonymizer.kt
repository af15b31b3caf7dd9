/*
 * Turns a Location into a "lat,long" string after adding random noise that shrinks as the
 * precision level grows. Level 0 or a null location gives "-". It keeps its own LocationPrecision,
 * which setLocationPrecision changes.
 */
package com.prirorel.ocl.anonymization

import android.location.Location
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.Random
import kotlin.math.pow

class LocationAnonymizer(lp: Int) : Anonymizer<Location?> {
    private val locationPrecision: Precision.LocationPrecision

    init {
        locationPrecision = Precision.LocationPrecision(lp)
    }

    fun setLocationPrecision(lp: Int) {
        locationPrecision.setLocationPrecision(lp)
    }

    override fun anonymize(data: Location?): String {
        if (locationPrecision.currentLocationPrecision == 0 || data == null) {
            return "-"
        }
        // Locale.ROOT keeps the decimal separator a dot, so the comma between the two numbers
        // stays unambiguous; at most seven fraction digits are printed.
        val df = DecimalFormat("##.#######", DecimalFormatSymbols(Locale.ROOT))
        // Each coordinate gets its own noise draw, and the sum is narrowed to Float before
        // formatting.
        val randomizedLat = (data.latitude + computeNoise()).toFloat()
        val randomizedLong = (data.longitude + computeNoise()).toFloat()
        val trimmedLat = df.format(randomizedLat)
        val trimmedLong = df.format(randomizedLong)
        return "$trimmedLat,$trimmedLong"
    }

    // Uniform noise in [-5 * 10^(1 - precision), 5 * 10^(1 - precision)); none at precision 7.
    private fun computeNoise(): Float {
        // The seed comes from a fresh SecureRandom on every read, so each call draws independent
        // noise.
        val r = Random(locationPrecision.seed)
        if (locationPrecision.currentLocationPrecision == 7) {
            return 0f
        }
        // Example: at precision 3 the limits are ±5 × 10^-2 = ±0.05, so each coordinate moves by
        // up to about 0.05 degrees.
        val upperLimit = (5 * 10.0.pow((1 - locationPrecision.currentLocationPrecision).toDouble())).toFloat()
        val lowerLimit = (-5 * 10.0.pow((1 - locationPrecision.currentLocationPrecision).toDouble())).toFloat()
        return lowerLimit + r.nextFloat() * (upperLimit - lowerLimit)
    }

}
