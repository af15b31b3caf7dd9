/*
 * Opens the default camera in onCreate and cancels at once if that fails. Otherwise the activity
 * is both the surface callback, which starts and stops the preview as the SurfaceView appears and
 * goes, and the preview callback, which tries to decode every frame. The preview size is read once
 * at creation and used for each frame. A failed decode simply waits for the next frame. The first
 * success unregisters the callback before finishing, so no later frame sets a second result;
 * onDestroy releases the camera.
 */
package com.prirorel.ocl.scan

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Shows the camera preview and decodes its NV21 frames until one holds a QR code; finishes with
 * RESULT_OK and the code's text as "result-data", or RESULT_CANCELED when no camera can be opened.
 */
@Suppress("DEPRECATION")
class QrScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private lateinit var previewSize: Camera.Size

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Camera.open() throws RuntimeException when the camera is busy or blocked, and returns
        // null when there is no back-facing camera; both end in the cancel branch below.
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        if (camera == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        previewSize = camera!!.parameters.previewSize
        camera?.setPreviewCallback(this)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val width = previewSize.width
        val height = previewSize.height
        // Only luminance is read: in NV21 the first width*height bytes are the Y plane, which is
        // all the QR reader needs.
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        camera.setPreviewCallback(null)
        setResult(RESULT_OK, Intent().putExtra("result-data", text))
        finish()
    }

    override fun onDestroy() {
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
        super.onDestroy()
    }
}
