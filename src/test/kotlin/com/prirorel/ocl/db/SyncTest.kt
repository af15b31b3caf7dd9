package com.prirorel.ocl.db

import com.prirorel.ocl.OCLLib
import com.prirorel.ocl.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun initPullsTheGatewayDocumentsAndDestroyStopsTheReplicator() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Standard output is captured with autoflush because the replicator's status lines are the
        // signal waited on; the finally block restores the console even when an assertion fails.
        System.setOut(PrintStream(out, true))
        try {
            TestHost.init(password = "wrong")
            TestHost.waitUntil { "Error code ::  401" in out.toString() }
            assertNull(TestHost.vertical("MUS"))

            TestHost.initAndSync()
            val manager = OCLLib.couchBaseManager
            // The campaign's user fields must arrive in order, including the optional note that
            // MUSEUM_INPUT leaves out, and its vertical code must resolve to the synced vertical.
            val campaign = runBlocking { manager.getCampaignByGuid(TestHost.MUSEUM_GUID) }!!
            assertEquals("City Museum Visit", campaign.campaignName)
            assertEquals(listOf("ticket", "visitors", "note"), campaign.userDefinedData.map { it.k })
            assertEquals("Museums", TestHost.vertical(campaign.verticalCode)!!.verticalDescription)
            assertNull(runBlocking { manager.getCampaignByGuid("00000000-0000-0000-0000-000000000000") })

            OCLLib.destroy()
            TestHost.waitUntil { "activityLevel=STOPPED, error=null" in out.toString() }

            // A later init starts replication again.
            val stopped = OCLLib.replicator
            // Clears earlier output so the IDLE check below can only match lines from the new
            // replicator.
            out.reset()
            TestHost.init()
            // A replicator object other than the stopped one that reaches IDLE shows that
            // replication ran again.
            TestHost.waitUntil { OCLLib.replicator !== stopped && "activityLevel=IDLE" in out.toString() }
            OCLLib.destroy()
        } finally {
            System.setOut(console)
        }
    }
}
