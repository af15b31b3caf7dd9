/*
 * Holds string fields k, v, t and flag o; only t can be reassigned.
 */
package com.prirorel.ocl.model

data class UserDefinedData (

    val k: String,
    val v: String? = null,
    var t: String? = null,
    val o: Boolean

)
