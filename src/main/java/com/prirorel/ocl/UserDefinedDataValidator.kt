/*
 * Checks every campaign entry whose o flag is false against the user entry with the same key k: it
 * must exist, match the type and have a non-empty value. Returns null when all pass; otherwise
 * returns one message listing the failing keys in up to three groups.
 */
package com.prirorel.ocl

import com.prirorel.ocl.model.UserDefinedData

object UserDefinedDataValidator {

    fun validateUDFNonOptionalFields(
        userDefinedDataList: List<UserDefinedData>,
        campaignUserDefinedDataList: List<UserDefinedData>
    ): String? {
        val missingKeys = mutableListOf<String?>()
        val typeMismatchKeys = mutableListOf<String?>()
        val missingValueKeys = mutableListOf<String?>()
        // If user keys repeat, the last entry is kept, so only that one is checked.
        val userKeyToUDFMap = hashMapOf<String?, UserDefinedData>()
        userDefinedDataList.forEach { userDefinedData ->
            userKeyToUDFMap[userDefinedData.k] = userDefinedData
        }
        campaignUserDefinedDataList.forEach { dbUserDefinedData ->
            if (!dbUserDefinedData.o) {
                val data = userKeyToUDFMap[dbUserDefinedData.k]
                if (data == null) {
                    missingKeys.add(dbUserDefinedData.k)
                }
                // A missing entry is counted in all three lists; a user entry with a null t is
                // never a type mismatch.
                if(data == null || (data.t != null && data.t != dbUserDefinedData.t)) {
                    typeMismatchKeys.add(dbUserDefinedData.k)
                }
                // For example, a present key with a matching type and an empty v lands only in
                // missingValueKeys.
                if(data == null || data.v == null || data.v?.isEmpty() == true) {
                    missingValueKeys.add(dbUserDefinedData.k)
                }
            }
        }

        if (missingKeys.isEmpty() && typeMismatchKeys.isEmpty() && missingValueKeys.isEmpty()) {
            return null
        }
        // Example: one missing key "a" produces "Error for non-optional UDF: Keys Missing - [a]
        // Type Mismatch - [a] Values Missing  - [a]".
        val errorMessage = StringBuilder()
        errorMessage.append("Error for non-optional UDF: ")
        if (missingKeys.isNotEmpty()) {
            errorMessage.append("Keys Missing - ").append(missingKeys).append(" ")
        }
        if(typeMismatchKeys.isNotEmpty()) {
            errorMessage.append("Type Mismatch - ").append(typeMismatchKeys).append(" ")
        }
        if(missingValueKeys.isNotEmpty()) {
            errorMessage.append("Values Missing  - ").append(missingValueKeys)
        }
        return errorMessage.toString()
    }
}
