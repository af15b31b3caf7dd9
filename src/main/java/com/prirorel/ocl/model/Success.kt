/*
 * Wraps an OCL as the successful implementation of OCLResult.
 */
package com.prirorel.ocl.model

data class Success(val ocl: OCL) : OCLResult
