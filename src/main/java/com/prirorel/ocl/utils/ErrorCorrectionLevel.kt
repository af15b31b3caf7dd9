/*
 * Gives levels L to H the values 0 to 3; forBits indexes an array by value, so forBits(2) is Q,
 * and throws IllegalArgumentException outside that range.
 */
package com.prirorel.ocl.utils

enum class ErrorCorrectionLevel(val bits: Int) {
    L(0),
    M(1),
    Q(2),
    H(3);

    companion object {
        private val BITS: Array<ErrorCorrectionLevel> = arrayOf(L, M, Q, H)
        fun forBits(bits: Int): ErrorCorrectionLevel {
            if (bits < 0 || bits >= BITS.size) throw IllegalArgumentException()
            return BITS[bits]
        }
    }
}
