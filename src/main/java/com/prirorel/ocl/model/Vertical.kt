/*
 * Pairs a vertical code with its description as an immutable value.
 */
package com.prirorel.ocl.model

data class Vertical(
        val verticalCode: String,
        val verticalDescription: String
)
