/*
 * Runs the Scan button without a real camera. A QR code is drawn into a synthetic NV21 frame and
 * fed to QrScanActivity through Robolectric's shadow camera, and the scanner's result is handed
 * back to OCLActivity by hand. Text that is not an OCL URL must raise the invalid_qr toast. A
 * version 3 OCL URL with a valid check character must show its receipt and come back unchanged in
 * output_json. With camera permission denied, Scan must request it and, on refusal, show the
 * permission toast.
 */
package com.prirorel.ocl.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.View
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prirorel.ocl.R
import com.prirorel.ocl.TestHost
import com.prirorel.ocl.model.OCLQrResponse
import com.prirorel.ocl.scan.QrScanActivity
import com.prirorel.ocl.utils.OCLUtils
import com.prirorel.ocl.utils.OCLUtils.getBase32CharFromMd5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /** A 640x480 NV21 preview frame showing the QR code of text. */
    private fun frameOf(text: String): ByteArray {
        // 640*480*3/2 bytes hold the Y plane and then interleaved chroma; Y is -1 (0xFF, white)
        // and chroma -128 (0x80, neutral), giving a blank white frame.
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // Dark modules are written as Y 0 into a 400x400 block shifted 120 px right and 40 px
        // down, which stays inside the frame: 120+400=520 and 40+400=440.
        for (y in 0 until 400) for (x in 0 until 400) if (qr[x, y]) frame[(y + 40) * 640 + x + 120] = 0
        return frame
    }

    /** Clicks Scan, lets the camera of the started QrScanActivity see text, and hands its result back. */
    private fun scan(activity: OCLActivity, text: String) {
        activity.findViewById<View>(R.id.btn_scan).performClick()
        // The shadow records the activity started for a result instead of launching it, so the
        // scanner is built from that intent below.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrScanActivity::class.java.name, started.intent.component!!.className)
        val scanner = Robolectric.buildActivity(QrScanActivity::class.java, started.intent).setup().get()
        // The camera field is private and read by reflection, so renaming it breaks this helper;
        // the shadow camera then delivers the frame as if the preview produced it.
        val camera = QrScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }
        shadowOf(camera.get(scanner) as Camera).invokePreviewCallback(frameOf(text))
        assertTrue(scanner.isFinishing)
        // Hands the scanner's result code and intent to OCLActivity's result callback for the
        // original request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun scannedOclUrlGivesItsReceiptAndOtherTextOrDeniedCameraAToast() {
        TestHost.initAndSync()
        val activity = TestHost.open(TestHost.MUSEUM_INPUT)
        TestHost.waitUntil { activity.findViewById<View>(R.id.btn_scan).visibility == View.VISIBLE }
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

        // Plain text, and a URL whose s is not a valid OCL id, must both be rejected with the same
        // toast.
        for (text in listOf("just some text", "https://shop.test.net/?s=shoes")) {
            ShadowToast.reset()
            scan(activity, text)
            assertEquals(activity.getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast())
        }

        val guid = "2f1d7c0e-5b8a-4c1e-9a77-0d3e6b5c4a21"
        // A valid id is the 11-character short id plus its check character.
        val id = OCLUtils.getShortIdFromGUID(guid).let { it + it.getBase32CharFromMd5() }
        val url = "https://ocl.example.org/Q?s=$id&v=3&g=$guid"
        scan(activity, url)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ocl_receipt).visibility)
        activity.findViewById<View>(R.id.btn_finish).performClick()
        val json = shadowOf(activity).resultIntent.getStringExtra("output_json")
        val response = Gson().fromJson(json, OCLQrResponse::class.java)
        // The scanned URL and its id must come back exactly as read.
        assertEquals(url to id, response.oclUrl to response.oclId)

        // Permission is denied before a new activity opens, so Scan has to ask for it.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        val denied = TestHost.open(TestHost.MUSEUM_INPUT)
        TestHost.waitUntil { denied.findViewById<View>(R.id.btn_scan).visibility == View.VISIBLE }
        denied.findViewById<View>(R.id.btn_scan).performClick()
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The request is not answered by itself here, so the refusal is delivered by calling the
        // permission callback directly.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.camera_permission_toast), ShadowToast.getTextOfLatestToast())
    }
}
