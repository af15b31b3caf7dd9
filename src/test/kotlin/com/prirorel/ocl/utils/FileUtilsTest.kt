/*
 * Checks that readBitmapFromFileUri decodes an image served through a content URI and closes the
 * stream it opened. The shadow content resolver hands out a stream over the asset PNG whose
 * close() sets a flag, so the test sees both a decoded width and the close.
 */
package com.prirorel.ocl.utils

import android.net.Uri
import com.prirorel.ocl.utils.FileUtils.readBitmapFromFileUri
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @Test
    fun bitmapFromAFileUriIsDecodedAndItsStreamClosed() {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://ocl.test/ocl-image.png")
        var closed = false
        val stream = object : ByteArrayInputStream(File("src/main/assets/ocl-image.png").readBytes()) {
            override fun close() {
                closed = true
            }
        }
        shadowOf(context.contentResolver).registerInputStream(uri, stream)
        assertTrue(context.readBitmapFromFileUri(uri)!!.width > 0)
        assertTrue(closed)
    }
}
