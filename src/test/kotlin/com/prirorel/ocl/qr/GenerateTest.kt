/*
 * Drives the whole generate path on the synced museum campaign: open OCLActivity with valid input,
 * click Generate, read the receipt bitmap, decode its QR code and compare it with the oclUrl that
 * Finish returns in output_json. GraphicsMode NATIVE makes Robolectric draw real pixels, which the
 * footer check and decoding need. The decoded URL's payload must carry the campaign's time
 * precision and user field types.
 */
package com.prirorel.ocl.qr

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.prirorel.ocl.R
import com.prirorel.ocl.TestHost
import com.prirorel.ocl.model.OCLQrResponse
import com.prirorel.ocl.utils.OCLUtils.isOCLIdValid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GenerateTest {
    @Test
    fun generateShowsAReceiptWhoseQrIsTheOclUrl() {
        TestHost.initAndSync()
        val activity = TestHost.open(TestHost.MUSEUM_INPUT)
        val generate = activity.findViewById<View>(R.id.btn_generate)
        // Generate only becomes visible once the fragment has validated the input against the
        // synced data.
        TestHost.waitUntil { generate.visibility == View.VISIBLE }
        generate.performClick()
        val receiptView = activity.findViewById<ImageView>(R.id.ocl_receipt)
        TestHost.waitUntil { receiptView.visibility == View.VISIBLE }

        val receipt = (receiptView.drawable as BitmapDrawable).bitmap
        assertEquals(800, receipt.width)
        // The campaign URL is written in the white footer box.
        val footer = IntArray(200 * 25).also { receipt.getPixels(it, 0, 200, 300, 895, 200, 25) }
        assertTrue(footer.any { it != Color.WHITE })
        val decoded = decode(receipt)

        activity.findViewById<View>(R.id.btn_finish).performClick()
        val json = shadowOf(activity).resultIntent.getStringExtra("output_json")
        val response = Gson().fromJson(json, OCLQrResponse::class.java)
        assertEquals(response.oclUrl, decoded)
        // The id is 12 characters, and its last character must pass the check-character test.
        assertTrue(response.oclId!!.length == 12 && response.oclId!!.isOCLIdValid())

        // The payload carries the campaign's precisions (time 5, HALF_DAY) and field types.
        val payload = TestHost.payload(decoded)
        assertEquals(5, payload.getInt("tp"))
        // Precision 5 is HALF_DAY, so the time must be moved by -43200 or +46800 seconds.
        assertTrue(payload.getString("t").toLong() - 1700000000 in listOf(-12 * 3600L, 13 * 3600L))
        val udf = payload.getJSONArray("udf")
        // MUSEUM_INPUT gives no type for ticket, so string must come from the campaign, and int
        // from the input itself.
        assertEquals(listOf("string", "int"), (0 until udf.length()).map { udf.getJSONObject(it).getString("t") })
    }

    /**
     * The receipt stretches ZXing's 450-px QR to 400 px, so its modules are 4 or 5 px wide and a
     * single reading misses about one time in forty; each of the four orientations is tried in turn.
     */
    private fun decode(receipt: Bitmap): String {
        var width = receipt.width
        var height = receipt.height
        var pixels = IntArray(width * height).also { receipt.getPixels(it, 0, width, 0, 0, width, height) }
        // Each failed attempt rotates the image a quarter turn, so four tries cover every
        // orientation; a success returns straight out of decode from inside runCatching.
        repeat(4) {
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
            runCatching { return QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text }
            val (before, oldWidth, oldHeight) = Triple(pixels, width, height)
            // New pixel i sits at row i / oldHeight, column i % oldHeight, and is taken from old
            // row oldHeight-1-column, old column row; new index 0 therefore takes the old
            // bottom-left pixel.
            pixels = IntArray(before.size) { before[(oldHeight - 1 - it % oldHeight) * oldWidth + it / oldHeight] }
            width = oldHeight
            height = oldWidth
        }
        // Reached only when no orientation decodes.
        error("no QR code in the receipt")
    }
}
