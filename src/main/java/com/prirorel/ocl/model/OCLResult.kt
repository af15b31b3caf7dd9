/*
 * Sealed: direct implementations must share this module and package.
 */
package com.prirorel.ocl.model

sealed interface OCLResult
