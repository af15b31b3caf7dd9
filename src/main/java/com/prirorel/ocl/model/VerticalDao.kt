/*
 * Wraps a single Vertical in a data class under the field item.
 */
package com.prirorel.ocl.model

data class VerticalDao(

        val item: Vertical
)
