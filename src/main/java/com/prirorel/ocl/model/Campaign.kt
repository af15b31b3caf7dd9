/*
 * Holds one campaign's settings: ids, name, URLs, location and time precision, vertical code,
 * user-defined data, OCL version and error-correction bits.
 */
package com.prirorel.ocl.model

data class Campaign(
    val baseUrl: String,
    val campaignGuid: String,
    val campaignName: String,
    val campaignUrl: String,
    val campaignVersion: Int,
    val locationPrecision: Int,
    val timePrecision: Int,
    val verticalCode: String,
    val userDefinedData: List<UserDefinedData>,
    val oclVersion: Int,
    val errorCorrectionLevelBits: Int
)
