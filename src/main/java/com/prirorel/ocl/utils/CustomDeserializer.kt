/*
 * Parses JSON into an OCLQrBuilder and checks in order that campaignGuid and location are present,
 * validateLocation passes, and time is present. The first failed check throws
 * IllegalArgumentException. A null userDefinedData comes back as an empty list.
 */
package com.prirorel.ocl.utils

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prirorel.ocl.model.OCLQrBuilder
import java.lang.reflect.Type

class CustomDeserializer : JsonDeserializer<OCLQrBuilder> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): OCLQrBuilder {
        // A fresh Gson has no adapters registered, so this parse does not call back into this
        // deserializer.
        val qrBuilder = Gson().fromJson(json, OCLQrBuilder::class.java)
        require(qrBuilder.campaignGuid != null) { "Required: campaignGuid" }
        require(qrBuilder.location != null) { "Required: location" }
        require(qrBuilder.validateLocation()) { "Invalid location format" }
        require(qrBuilder.time != null) { "Required: time should be provided" }
        return qrBuilder.copy(
            userDefinedData = qrBuilder.userDefinedData ?: emptyList()
        )
    }
}
