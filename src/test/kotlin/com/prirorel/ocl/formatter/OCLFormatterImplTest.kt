/*
 * Builds one OCL record with a fixed GUID and formats it with OCLFormatterImpl for oclVersion 1 to
 * 4. Versions 1 and 2 append a gzipped, base64 JSON payload as d, and version 2 also puts the GUID
 * in g. Version 3 gives a short URL with only s, v and g, and version 4 yields the bare base URL.
 */
package com.prirorel.ocl.formatter

import com.prirorel.ocl.TestHost
import com.prirorel.ocl.model.OCL
import com.prirorel.ocl.model.UserDefinedData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OCLFormatterImplTest {
    private val guid = "2f1d7c0e-5b8a-4c1e-9a77-0d3e6b5c4a21"

    /**
     * Returns the record's oclId together with the formatted string so each URL's s parameter can
     * be checked against it.
     */
    private fun format(version: Int) = OCL(
        baseUrl = "https://ocl.example.org/", oclGuid = guid, oclUrl = "", campaignGuid = "c-1",
        campaignName = "City Museum Visit", campaignUrl = "https://museum.example.org", location = "52.37,4.9",
        locationPrecision = 3, time = "1700000000", timePrecision = 5, humanReadableTime = "2023-11-14",
        verticalCode = "MUS", verticalDescription = "Museums",
        userDefinedDetails = listOf(UserDefinedData("ticket", "A-17", "string", false)),
        oclVersion = version, errorCorrectionLevelBits = 1
    ).let { it.oclId to OCLFormatterImpl().formatOClByVersion(it) }

    @Test
    fun eachVersionHasItsUrlShape() {
        val (id, v1) = format(1)
        assertTrue(v1.startsWith("https://ocl.example.org/s/?s=$id&v=1&d="))
        // In version 1, a NUL and a newline separate the URL from a readable block of ID, version,
        // location and date.
        val readable = v1.substringAfter("${Character.MIN_VALUE}\n")
        assertTrue(readable.startsWith("ID      : $id\nVersion : 1\nLocation: 52.37,4.9\nDate    : 2023-11-14"))
        // TestHost.payload turns d back into JSON with short keys: l for location, lp for its
        // precision, t for time, vc for vertical code, udf for user fields.
        val d = TestHost.payload(v1)
        assertEquals(guid, d.getString("id"))
        assertEquals("52.37,4.9", d.getString("l"))
        assertEquals(3, d.getInt("lp"))
        assertEquals("1700000000", d.getString("t"))
        assertEquals("MUS", d.getString("vc"))
        assertEquals("string", d.getJSONArray("udf").getJSONObject(0).getString("t"))

        val (id2, v2) = format(2)
        assertTrue(v2.startsWith("https://ocl.example.org/s/?s=$id2&v=2&g=$guid&d="))
        // In version 2 the payload also carries the campaign guid as cid.
        assertEquals("c-1", TestHost.payload(v2).getString("cid"))

        val (id3, v3) = format(3)
        assertEquals("https://ocl.example.org/Q?s=$id3&v=3&g=$guid", v3)
        assertEquals("https://ocl.example.org/", format(4).second)
    }
}
