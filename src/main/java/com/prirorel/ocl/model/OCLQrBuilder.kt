/*
 * Holds QR input, parsing "lat,lon" into doubles at construction, throwing
 * IllegalArgumentException otherwise.
 */
package com.prirorel.ocl.model

data class OCLQrBuilder(
    val campaignGuid: String,
    val time: Long,
    val location: String,
    val userDefinedData: List<UserDefinedData> = emptyList()
) {

    val latitude: Double
    val longitude: Double

    companion object {
        /**
         * Two optionally negative decimals, comma-joined, no spaces: "12.5,-3" passes, "12.5, -3"
         * fails. Ranges are unchecked.
         */
        private val locationRegex = Regex("^(-?\\d+(\\.\\d+)?),(-?\\d+(\\.\\d+)?)$")
        private val locationSplitDelimiter = ","
    }
    init {
        if (!validateLocation()) {
            throw IllegalArgumentException("Invalid location format")
        }
        this.latitude = location.split(locationSplitDelimiter)[0].toDouble()
        this.longitude =  location.split(locationSplitDelimiter)[1].toDouble()

    }
    fun validateLocation(): Boolean {
        return locationRegex.matches(location)
    }
}
