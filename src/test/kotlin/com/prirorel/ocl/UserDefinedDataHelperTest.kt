/*
 * Checks that copyTypeForNonOptionalFieldsList gives each input field the t of the campaign field
 * with the same k and keeps the own type of a field the campaign lacks. A matched input object
 * comes back as the same instance, updated in place.
 */
package com.prirorel.ocl

import com.prirorel.ocl.model.UserDefinedData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class UserDefinedDataHelperTest {
    @Test
    fun campaignTypesAreCopiedOntoMatchingFields() {
        val campaign = listOf(UserDefinedData("ticket", t = "string", o = false), UserDefinedData("visitors", t = "int", o = false))
        val visitors = UserDefinedData("visitors", "2", o = false)
        val extra = UserDefinedData("extra", "x", "bool", o = true)
        val result = UserDefinedDataHelper.copyTypeForNonOptionalFieldsList(listOf(visitors, extra), campaign)
        assertEquals(listOf("int", "bool"), result.map { it.t })
        assertSame(visitors, result[0])
    }
}
