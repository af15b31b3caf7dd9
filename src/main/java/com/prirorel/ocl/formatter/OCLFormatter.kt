/*
 * Declares the single operation that turns an OCL model into one output string.
 */
package com.prirorel.ocl.formatter

import com.prirorel.ocl.model.OCL

interface OCLFormatter {
    fun formatOClByVersion(ocl: OCL): String
}
