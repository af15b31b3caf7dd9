/*
 * Holds one OCL record: campaign and vertical details plus location, time and their precisions,
 * version and error-correction bits. When not supplied, the GUID and short ID are generated at
 * construction. The companion factory builds a record from a Campaign and a Vertical. It leaves
 * URL, location and time strings empty, so data-class copy can fill them later.
 */
package com.prirorel.ocl.model

import com.prirorel.ocl.utils.OCLUtils
import com.prirorel.ocl.utils.OCLUtils.getBase32CharFromMd5

/**
 * A caller-supplied oclGuid also drives the default oclId, since Kotlin defaults may read earlier
 * parameters. That ID is the GUID's short ID plus getBase32CharFromMd5 applied to that short ID.
 */
data class OCL(
    val baseUrl: String,
    val oclGuid: String = OCLUtils.getGuid(),
    val oclId:String= OCLUtils.getShortIdFromGUID(oclGuid)+ OCLUtils.getShortIdFromGUID(oclGuid).getBase32CharFromMd5(),
    val oclUrl: String,
    val campaignGuid: String,
    val campaignName: String,
    val campaignUrl: String,
    val location: String,
    val locationPrecision:Int,
    val time: String,
    val timePrecision:Int,
    val humanReadableTime: String,
    val verticalCode: String,
    val verticalDescription:String,
    val userDefinedDetails: List<UserDefinedData> = emptyList(),
    val oclVersion: Int,
    val errorCorrectionLevelBits: Int,
) {
    companion object{

        /**
         * Each call generates a new oclGuid and oclId. userDefinedDetails is always empty, and
         * vertical supplies only the description.
         */
        fun fromCampaignAndVertical(campaign: Campaign, vertical: Vertical ): OCL {
            return OCL(
                baseUrl = campaign.baseUrl,
                oclUrl ="",
                campaignGuid= campaign.campaignGuid,
                campaignName = campaign.campaignName,
                campaignUrl = campaign.campaignUrl,
                location = "",
                locationPrecision = campaign.locationPrecision,
                time = "",
                timePrecision = campaign.timePrecision,
                humanReadableTime = "",
                verticalCode = campaign.verticalCode,
                verticalDescription = vertical.verticalDescription,
                oclVersion =campaign.oclVersion,
                errorCorrectionLevelBits = campaign.errorCorrectionLevelBits
            )
        }
    }
}
