/*
 * Result of a QR request; URL and ID may be null.
 */
package com.prirorel.ocl.model

data class OCLQrResponse(
    val resultText: String,
    val oclUrl: String? = null,
    val oclId: String? = null
)
