package com.prirorel.ocl.anonymization

/**
 * Anonymizer implementations are responsible for anonymizing some data.
 *
 * @param <T> data type.
 */
interface Anonymizer<T> {
    /**
     * Anonymizes specified data.
     *
     * @param data  data to be anonymized.
     * @return human readable anonymized string.
     */
    fun anonymize(data: T): String
}
