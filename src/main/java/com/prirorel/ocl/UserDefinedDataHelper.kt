/*
 * Copies the type t from campaign entries onto user entries with the same key k, whatever their o
 * flag, and returns those user entries in their original order. The user objects are modified in
 * place, and entries with no matching campaign key pass through unchanged.
 */
package com.prirorel.ocl

import com.prirorel.ocl.model.UserDefinedData

object UserDefinedDataHelper {

    fun copyTypeForNonOptionalFieldsList(
        userDefinedDataList: List<UserDefinedData>,
        campaignUserDefinedDataList: List<UserDefinedData>
    ): List<UserDefinedData> {
        // If two campaign entries share a key, the later one wins.
        val campaignKeyToUDFMap = hashMapOf<String?, UserDefinedData>()
        campaignUserDefinedDataList.forEach { userDefinedData ->
            campaignKeyToUDFMap[userDefinedData.k] = userDefinedData
        }
        val resultList = mutableListOf<UserDefinedData>()
        userDefinedDataList.forEach { userDefinedData ->
        val data = campaignKeyToUDFMap[userDefinedData.k]
            if (data == null) {
                resultList.add(userDefinedData)
                return@forEach
            }
            userDefinedData.t = data.t
            resultList.add(userDefinedData)
        }

        return resultList
    }
}
