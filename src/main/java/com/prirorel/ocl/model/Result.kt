/*
 * Enumerates result outcomes, each pairing an integer code with display text.
 */
package com.prirorel.ocl.model

enum class Result(val code: Int, val text: String) {
    SUCCESS(0, "Success"),
}
