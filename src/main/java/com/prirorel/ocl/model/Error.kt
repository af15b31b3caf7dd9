package com.prirorel.ocl.model

/**
 * Failed OCLResult case, carrying the text shown to the user and handed back to the caller.
 */
data class Error(val errorMessage: String) : OCLResult
