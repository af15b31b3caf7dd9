/*
 * Lists the library's two modes, INTENT_MODE and DEPENDENCY_MODE.
 */
package com.prirorel.ocl.model

enum class OCLLibMode {
    INTENT_MODE,
    DEPENDENCY_MODE
}
