/*
 * Covers the OCL id helpers. An id is the 11-character short id of a GUID plus one check
 * character, and it is valid only when that character matches. getOCLIdFromString takes the s
 * parameter from a URL's query only when the query is well formed, and returns null otherwise.
 */
package com.prirorel.ocl.utils

import com.prirorel.ocl.utils.OCLUtils.getBase32CharFromMd5
import com.prirorel.ocl.utils.OCLUtils.getOCLIdFromString
import com.prirorel.ocl.utils.OCLUtils.isOCLIdValid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OCLUtilsTest {
    @Test
    fun oclIdFromGuidCarriesItsCheckCharacter() {
        val guid = "2f1d7c0e-5b8a-4c1e-9a77-0d3e6b5c4a21"
        val shortId = OCLUtils.getShortIdFromGUID(guid)
        assertEquals(11, shortId.length)
        // Dashes in the GUID make no difference to the short id.
        assertEquals(shortId, OCLUtils.getShortIdFromGUID(guid.replace("-", "")))
        val id = shortId + shortId.getBase32CharFromMd5()
        assertTrue(id.isOCLIdValid())
        // Takes the first character of this 32-character alphabet that differs from the real
        // check, so a wrong check character must fail.
        val otherCheck = "123456789ABCDEFGHJKLMNPQRSTVWXYZ".first { it != id.last() }
        assertFalse((shortId + otherCheck).isOCLIdValid())
        // Changing the leading character must also fail, so the check depends on the short id and
        // not only its last character.
        assertFalse(("Z" + id.drop(1)).isOCLIdValid())
    }

    @Test
    fun oclIdFromStringReadsOnlyAWellFormedSParameter() {
        assertEquals("ABC", "https://ocl.example.org/Q?s=ABC&v=3".getOCLIdFromString())
        // With a repeated s the last one wins; an empty value is returned as an empty string, not
        // null.
        assertEquals("2", "https://ocl.example.org/Q?s=1&s=2".getOCLIdFromString())
        assertEquals("", "https://ocl.example.org/Q?s=&v=3".getOCLIdFromString())
        assertNull("https://ocl.example.org/Q?v=3".getOCLIdFromString())
        assertNull("https://ocl.example.org/Q".getOCLIdFromString())
        assertNull("https://ocl.example.org/Q?".getOCLIdFromString())
        // A value holding another = counts as malformed and gives null.
        assertNull("https://ocl.example.org/Q?s=a=b".getOCLIdFromString())
        assertNull("just some text".getOCLIdFromString())
        // zipStringData returns null for empty input.
        assertNull(OCLUtils.zipStringData(""))
    }
}
