/*
 * Tests what OCLFragment inside OCLActivity shows and returns. Each test syncs the gateway's
 * sample documents first, then opens the activity and waits for the progress circle to disappear
 * before reading views. Valid input must show the campaign with Generate and Scan. Finish must
 * return output_json as the activity result in DEPENDENCY_MODE, and on the launching intent itself
 * in INTENT_MODE. Each malformed or unknown input must give a red message with only Finish
 * offered.
 */
package com.prirorel.ocl.ui

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.prirorel.ocl.R
import com.prirorel.ocl.TestHost
import com.prirorel.ocl.model.OCLLibMode
import com.prirorel.ocl.model.OCLQrResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OCLActivityTest {
    private fun OCLActivity.message(): TextView = findViewById(R.id.tv_message)

    private fun OCLActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Waiting for the spinner to hide, not for a fixed time, ensures the fragment's checks have
     * set the message and buttons before assertions run.
     */
    private fun openAndSettle(inputJson: String?): OCLActivity {
        val activity = TestHost.open(inputJson)
        TestHost.waitUntil { !activity.shown(R.id.progress_circular) }
        return activity
    }

    @Test
    fun validInputShowsTheCampaignWithGenerateAndScan() {
        TestHost.initAndSync()
        val activity = openAndSettle(TestHost.MUSEUM_INPUT)
        assertEquals("Campaign: City Museum Visit", activity.message().text.toString())
        assertTrue(activity.shown(R.id.btn_generate) && activity.shown(R.id.btn_scan))
        // With valid input and no receipt yet, Finish stays hidden.
        assertTrue(!activity.shown(R.id.btn_finish))
    }

    @Test
    fun finishInDependencyModeHandsTheReceiptBackAsTheActivityResult() {
        TestHost.initAndSync(OCLLibMode.DEPENDENCY_MODE)
        val activity = openAndSettle(TestHost.MUSEUM_INPUT)
        activity.findViewById<View>(R.id.btn_generate).performClick()
        TestHost.waitUntil { activity.shown(R.id.ocl_receipt) }
        activity.findViewById<View>(R.id.btn_finish).performClick()
        // The result goes through OCLActivity's fragment result listener, which may run later, so
        // the test waits until the activity is finishing.
        TestHost.waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val json = shadowOf(activity).resultIntent.getStringExtra(OCLFragment.BUNDLE_OUTPUT_JSON)
        val response = Gson().fromJson(json, OCLQrResponse::class.java)
        assertEquals("Success", response.resultText)
        assertEquals(12, response.oclId!!.length)
        // The museum campaign yields the version 1 URL form, whose s parameter is the returned id.
        assertTrue(response.oclUrl!!.startsWith("https://ocl.example.org/s/?s=${response.oclId}&v=1&d="))
    }

    @Test
    fun finishInIntentModePutsTheResultOnTheLaunchingIntent() {
        TestHost.initAndSync(OCLLibMode.INTENT_MODE)
        // Null input leads to the error screen, so Finish is already visible with nothing to
        // generate.
        val activity = openAndSettle(null)
        activity.findViewById<View>(R.id.btn_finish).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // INTENT_MODE returns the very intent that started the activity, checked by identity.
        assertTrue(shadowOf(activity).resultIntent === activity.intent)
        val response = Gson().fromJson(activity.intent.getStringExtra("output_json"), OCLQrResponse::class.java)
        assertEquals(activity.message().text.toString(), response.resultText)
        // Without a receipt there is no URL; resultText repeats the message on screen.
        assertEquals(null, response.oclUrl)
    }

    @Test
    fun invalidInputShowsTheErrorInRedWithFinish() {
        TestHost.initAndSync()
        val guid = TestHost.MUSEUM_GUID
        // Maps each input to part of its expected error: null means no input_json extra, truncated
        // JSON gives the parser's End of input, an empty string counts as missing, a semicolon
        // breaks the location, and an unknown guid or an unlisted vertical fails the lookup. User
        // data that drops or mistypes non-optional fields names each offending key; for example,
        // an empty ticket is reported as a missing value.
        val cases = mapOf(
            null to "To use this app, please open it from another app",
            """{"campaignGuid":"$guid","time":""" to "End of input",
            "" to "Required: input_json",
            """{"campaignGuid":"$guid","time":1,"location":"52.37;4.89"}""" to "Invalid location format",
            """{"campaignGuid":"no-such-guid","time":1,"location":"1,2"}""" to "Campaign Not Found with guid no-such-guid",
            """{"campaignGuid":"eecee9a8-ad2b-4499-a7ef-13e934d6286e","time":1,"location":"1,2"}"""
                to "Vertical Not Found with vertical code UNLISTED",
            """{"campaignGuid":"$guid","time":1,"location":"1,2","userDefinedData":[{"k":"ticket","v":"A","o":false}]}"""
                to "Keys Missing - [visitors] Type Mismatch - [visitors] Values Missing  - [visitors]",
            """{"campaignGuid":"$guid","time":1,"location":"1,2","userDefinedData":[{"k":"ticket","v":"","o":false},
                {"k":"visitors","v":"2","t":"string","o":false}]}"""
                to "Type Mismatch - [visitors] Values Missing  - [ticket]",
        )
        // Each case opens a fresh activity, so no message carries over.
        cases.forEach { (input, error) ->
            val activity = openAndSettle(input)
            val message = activity.message()
            // contains is used because the expected text may be only part of the message shown.
            assertTrue("$input gave ${message.text}", message.text.contains(error))
            assertEquals(Color.RED, message.currentTextColor)
            assertTrue(activity.shown(R.id.btn_finish) && !activity.shown(R.id.btn_generate))
        }
    }
}
