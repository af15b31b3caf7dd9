/*
 * Builds one string from an OCL model, starting with its base URL, and picks the layout by
 * oclVersion. Versions 1 and 2 add query parameters, a Base64 payload, a null character, a newline
 * and a text summary. Version 3 adds only query parameters.
 */
package com.prirorel.ocl.formatter

import com.google.gson.Gson
import com.prirorel.ocl.model.OCL
import com.prirorel.ocl.utils.OCLUtils
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class OCLFormatterImpl : OCLFormatter {
    override fun formatOClByVersion(ocl: OCL): String {
        val oclString = StringBuilder()
        oclString.append(ocl.baseUrl)
        when (ocl.oclVersion) {
            1 -> {
                // Version 1 has no g parameter, so the guid appears only inside the payload as id.
                oclString.append("s/").append("?").append("s=").append(ocl.oclId)
                    .append("&v=1").append("&d=").append(getBase64ZippedString(ocl))
                    .append(Character.MIN_VALUE).append("\n").append(getHumanReadableString(ocl))
            }
            2 -> {
                oclString.append("s/").append("?").append("s=").append(ocl.oclId).append("&v=2")
                    .append("&g=").append(ocl.oclGuid).append("&d=")
                    .append(getBase64ZippedString(ocl)).append(Character.MIN_VALUE).append("\n")
                    .append(getHumanReadableString(ocl))
            }
            3 -> {
                // Version 3 uses Q instead of s/ and has no payload or summary.
                oclString.append("Q").append("?").append("s=").append(ocl.oclId).append("&v=3")
                    .append("&g=").append(ocl.oclGuid)
            }
            else -> {
            }
        }
        return oclString.toString()
    }

    /**
     * Puts the OCL fields into JSON under short keys and passes that text to
     * OCLUtils.zipStringData. It then encodes the returned bytes with the standard Base64
     * alphabet.
     */
    private fun getBase64ZippedString(ocl: OCL): String {
        val jsonObject = JSONObject()
        jsonObject.put("id", ocl.oclGuid)
        jsonObject.put("l", ocl.location)
        jsonObject.put("lp", ocl.locationPrecision)
        jsonObject.put("t", ocl.time)
        jsonObject.put("tp", ocl.timePrecision)
        jsonObject.put("cid", ocl.campaignGuid)
        jsonObject.put("vc", ocl.verticalCode)
        jsonObject.put("curl", ocl.campaignUrl)
        jsonObject.put("cname", ocl.campaignName)
        val gson = Gson()
        // Gson writes the list as JSON text, and JSONArray parses it back so that udf nests as an
        // array rather than a quoted string.
        val udf: JSONArray = JSONArray(gson.toJson(ocl.userDefinedDetails))
        jsonObject.put("udf", udf)
        return Base64.getEncoder().encodeToString(OCLUtils.zipStringData(jsonObject.toString()))
    }

    /**
     * trimIndent removes the shared indent and the blank first and last lines, so each line starts
     * flush left and the campaign URL sits on its own line.
     */
    private fun getHumanReadableString(ocl: OCL): String {
        return """
        ID      : ${ocl.oclId}
        Version : ${ocl.oclVersion}
        Location: ${ocl.location}
        Date    : ${ocl.humanReadableTime}
        Campaign: ${ocl.campaignName}
        ${ocl.campaignUrl}
        Vertical: ${ocl.verticalDescription}
        """.trimIndent()
    }
}
