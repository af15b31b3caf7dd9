/*
 * Plays the host app in a single Robolectric test. It initializes OCLLib in DEPENDENCY_MODE
 * against the gateway URI in the ocl.gateway system property, then polls the local database until
 * the campaign named in the input JSON has synced or ten seconds pass. It then launches
 * OCLActivity with the JSON as the input_json extra and drives the main looper by hand so queued
 * work runs. It clicks Generate only when that button is visible, clicks Finish, prints the result
 * code and output_json, and finally destroys the library.
 */
package com.prirorel.ocl.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.prirorel.ocl.OCLLib
import com.prirorel.ocl.R
import com.prirorel.ocl.model.OCLLibMode
import com.prirorel.ocl.model.SyncGatewayConfig
import com.prirorel.ocl.ui.OCLActivity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/**
 * The host app's part, run under Robolectric by example/run: init the library against the Sync
 * Gateway, open its screen with an input JSON, press Generate and Finish, print what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /**
     * The ocl.input system property wins when set; the fallback names a campaign, a fixed epoch
     * time, a "lat,long" location and two non-optional user fields, one typed int.
     */
    private val input = System.getProperty("ocl.input") ?: """{"campaignGuid":"586448e6-f3bb-48f2-822e-2492e3816ae1",
        "time":1700000000,"location":"52.3702,4.8952","userDefinedData":[{"k":"ticket","v":"A-17","o":false},
        {"k":"visitors","v":"2","t":"int","o":false}]}"""

    /**
     * The main looper does not advance on its own here, so this drains its queue every 20 ms until
     * the given wall-clock time has passed; work posted back to the main thread only runs during
     * these idles.
     */
    private fun runMainLooperFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // java.net.URI throws on a null string, so ocl.gateway must be set for the run to start.
        val gateway = SyncGatewayConfig(URI(System.getProperty("ocl.gateway")), "ocl-user", "ocl-password")
        OCLLib.init(app, gateway, OCLLibMode.DEPENDENCY_MODE)
        // Finds the guid by plain text search, not JSON parsing: the text after "campaignGuid":"
        // up to the next quote; if the key is absent substringAfter returns the whole input, so an
        // unrelated prefix would be searched for.
        val campaignGuid = input.substringAfter("\"campaignGuid\":\"").substringBefore('"')
        // Waits up to 10 s for replication; on timeout it carries on, so the screen then shows the
        // library's answer for a campaign it does not hold.
        val syncEnd = System.currentTimeMillis() + 10_000
        while (runBlocking { OCLLib.couchBaseManager.getCampaignByGuid(campaignGuid) } == null &&
            System.currentTimeMillis() < syncEnd) runMainLooperFor(100)

        val intent = Intent(app, OCLActivity::class.java).putExtra("input_json", input)
        // setup() drives create, start, resume and visible, so the fragment is attached; the
        // following second of looper time lets its checks finish before the message is read.
        val activity = Robolectric.buildActivity(OCLActivity::class.java, intent).setup().get()
        runMainLooperFor(1000)
        println("Screen shows: " + activity.findViewById<TextView>(R.id.tv_message).text)

        val generate = activity.findViewById<View>(R.id.btn_generate)
        // Generate is only shown for valid input, so invalid input goes straight to Finish.
        if (generate.visibility == View.VISIBLE) {
            generate.performClick()
            runMainLooperFor(500)
            println("Receipt shown: " + (activity.findViewById<View>(R.id.ocl_receipt).visibility == View.VISIBLE))
        }
        // In DEPENDENCY_MODE, Finish sends a fragment result, and OCLActivity turns it into
        // RESULT_OK with output_json; the short loop lets that listener run.
        activity.findViewById<View>(R.id.btn_finish).performClick()
        runMainLooperFor(200)
        println("Result code: " + shadowOf(activity).resultCode)
        println("output_json: " + shadowOf(activity).resultIntent?.getStringExtra("output_json"))
        // Stops replication so a later init in the same process starts over.
        OCLLib.destroy()
    }
}
