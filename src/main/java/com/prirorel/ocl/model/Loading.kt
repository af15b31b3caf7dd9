/*
 * A single stateless OCLResult value with no data.
 */
package com.prirorel.ocl.model

object Loading : OCLResult
