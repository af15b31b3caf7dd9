/*
 * Renders a receipt bitmap for an OCL by drawing generated content onto a copy of a base image.
 * generateOCLQrReceipt loads the base image, the OCL image and an OCR-B typeface from assets, and
 * has generateQr encode the OCL URL at the OCL's error-correction level. Unless the base image, QR
 * or OCL image is missing, it then draws these at fixed pixel positions, from top to bottom: a
 * white panel, the QR, the campaign name and time, the scaled OCL image, the id as three rows of
 * four characters, and a boxed campaign URL. One Paint is reused throughout, so each section's
 * size, color, spacing and typeface carry over into later sections unless they are reset.
 */
package com.prirorel.ocl.qr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.prirorel.ocl.model.OCL
import com.prirorel.ocl.utils.ErrorCorrectionLevel
import com.prirorel.ocl.utils.FileUtils.readBitmapFromAssetsFile
import com.prirorel.ocl.utils.FileUtils.readTypefaceFromFile

import java.util.EnumMap

/**
 * Has no fields, so one instance can serve any number of calls.
 */
class QrGenerator {

    /**
     * Returns null if the base image, the OCL image or the QR is unavailable, while a missing
     * typeface only falls back to the Paint default. The canvas takes its size from the base
     * image, but every vertical position is an absolute pixel value, ending with the footer at y
     * 925.
     */
    fun generateOCLQrReceipt(context: Context, ocl: OCL): Bitmap? {
        val baseImageBitmap: Bitmap? = context.readBitmapFromAssetsFile(RECEIPT_BASE_IMAGE)
        var oclImageBitmap: Bitmap? = context.readBitmapFromAssetsFile(OCL_IMAGE)
        val ocrTypeface: Typeface? = context.readTypefaceFromFile(OCRB_REGULAR_TYPEFACE)

        val qrImageBitmap: Bitmap? = generateQr(ocl.oclUrl, ocl.errorCorrectionLevelBits)

        if (baseImageBitmap != null && qrImageBitmap != null && oclImageBitmap != null) {
            // A Canvas needs a mutable bitmap, which createBitmap with a size and config returns.
            val oclReceiptBitmap = Bitmap.createBitmap(baseImageBitmap.width, baseImageBitmap.height, baseImageBitmap.config)
            val canvas = Canvas(oclReceiptBitmap)
            canvas.drawBitmap(baseImageBitmap, Matrix(), null)

            // draw a rounded white rectangle
            val paint = Paint()
            paint.style = Paint.Style.FILL_AND_STROKE
            // This CENTER alignment stays on the Paint, so every later drawText x is the
            // horizontal centre of the text.
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 36f
            paint.isFakeBoldText = true
            paint.isAntiAlias = true
            paint.color = Color.WHITE
            // Integer math centres a panel that is 14/16 of the width plus 10 px wide. For width
            // 600: 600*14/16 = 525, left = (600-525-10)/2 = 32, right = 1135/2 = 567.
            canvas.drawRoundRect(RectF(
                    ((canvas.width - canvas.width*14/16 - 10)/2).toFloat(),
                    65f,
                    ((canvas.width + canvas.width*14/16 + 10)/2).toFloat(),
                    (canvas.height - 75).toFloat()
            ), 20f, 20f, paint)

            // draw the qr image
            // The whole bitmap. Width is reused as height because generateQr returns a square
            // bitmap.
            val rectangleSrc = Rect(0, 0, qrImageBitmap.width, qrImageBitmap.width)

            // generateQr requests 450x450, so drawing into this 400-px square scales the QR down;
            // the square spans y 80 to 480.
            val qrWidth = 400
            val qrLeft = (baseImageBitmap.width - qrWidth) / 2
            // If the base is narrower than 400 px, the left edge is clamped to 0.
            val qrLeftCropped = if (qrLeft > 0) qrLeft else 0
            val qrTop = 80
            val rectangleDest = Rect(qrLeftCropped, qrTop, qrLeftCropped + qrWidth, qrTop + qrWidth)
            canvas.drawBitmap(qrImageBitmap, rectangleSrc, rectangleDest, null)

            // write ocl name
            val oclNameBound = Rect()
            paint.getTextBounds(ocl.campaignName, 0, ocl.campaignName.length, oclNameBound)
            paint.setColor(Color.BLACK)
            paint.textSize = 25f
            canvas.drawText(ocl.campaignName, (canvas.width / 2).toFloat(), 480f, paint)

            // write time
            paint.textSize = 35f
            val oclTimeBound = Rect()
            paint.getTextBounds(ocl.humanReadableTime, 0, ocl.humanReadableTime.length, oclTimeBound)
            paint.setColor(Color.BLACK)
            canvas.drawText(ocl.humanReadableTime, (canvas.width / 2).toFloat(), 530f, paint)

            // draw ocl image
            val scaledOclImageHeight = 200
            // The target width is always 60 px less than the source width, so the source must be
            // wider than 60 px, or createScaledBitmap receives a non-positive width.
            val scaledOclImageWidth = oclImageBitmap.width - 60
            var scaledOclImageRatio = 1f

            // Only images taller than 200 px shrink. A 500x400 image gives ratio 2 and becomes
            // 220x200, while a 300x150 image keeps ratio 1 and becomes 240x150.
            if (oclImageBitmap.height > scaledOclImageHeight) {
                scaledOclImageRatio = oclImageBitmap.height * 1f / scaledOclImageHeight
            }

            // scale the image
            val scaledOclImageWidthAfterRatio = (scaledOclImageWidth / scaledOclImageRatio).toInt()
            val scaledOclImageHeightAfterRatio = (oclImageBitmap.height / scaledOclImageRatio).toInt()

            oclImageBitmap = Bitmap.createScaledBitmap(oclImageBitmap,
                    scaledOclImageWidthAfterRatio, scaledOclImageHeightAfterRatio, true)

            val oclLeft = ((canvas.width - oclImageBitmap.width) / 2).toFloat()
            // Centres the image in a 120-px band that starts at y 570; a 200-px-tall image gives
            // (120-200)/2 = -40, so it starts at 530.
            val oclTop = (570 + (120 - oclImageBitmap.height) / 2).toFloat()

            canvas.drawBitmap(oclImageBitmap, oclLeft, oclTop, null)

            // draw ocl id
            val PADDING_AFTER_CHAR = 10
            paint.setColor(Color.WHITE)
            paint.setTextSize(35f)

            // Without the typeface the id uses the Paint's current face and spacing; the alignment
            // is CENTER either way.
            if (ocrTypeface != null) {
                paint.setTypeface(ocrTypeface)
                paint.letterSpacing = -0.05f
                paint.setTextAlign(Paint.Align.CENTER)
            }

            // line 1
            val chunk1IdText: String = ocl.oclId.substring(0, 4)
            val chunk1IdBound = Rect()
            paint.getTextBounds(chunk1IdText, 0, chunk1IdText.length, chunk1IdBound)
            // This replaces the WHITE set above before any id character is drawn, so the id is
            // drawn in black.
            paint.setColor(Color.BLACK)

            // line 2
            val chunk2IdText: String = ocl.oclId.substring(4, 8)
            val chunk2IdBound = Rect()
            paint.getTextBounds(chunk2IdText, 0, chunk2IdText.length, chunk2IdBound)

            // line 3
            val chunk3IdText: String = ocl.oclId.substring(8, 12)
            val chunk3IdBound = Rect()
            paint.getTextBounds(chunk3IdText, 0, chunk3IdText.length, chunk3IdBound)

            // widest glyph width, used as a monospaced cell width
            val maxMonospacedWidth: CharSequence = "MW"
            var maxWidth = 0f

            for (i in 0 until maxMonospacedWidth.length) {
                val characterWidth =
                        paint.measureText(maxMonospacedWidth, i, i + 1)
                maxWidth = characterWidth.coerceAtLeast(maxWidth)
            }

            val size = 5 * maxWidth

            // chunk 1
            for (i in chunk1IdText.indices) {
                // Each character is drawn on its own, centred at xPos. With width 600 and maxWidth
                // 20, size is 100 and the centres are 250 + 5 + i*30 = 255, 285, 315, 345. All
                // three rows share these columns, so characters line up vertically, and the
                // baselines sit 50 px apart.
                val xPos = (canvas.width - size) / 2 +
                        (maxWidth / 4) + i * (maxWidth + PADDING_AFTER_CHAR)
                canvas.drawText(chunk1IdText, i, i + 1, xPos, 770f, paint)
            }

            // chunk 2
            for (i in chunk2IdText.indices) {
                val xPos = (canvas.width - size) / 2 +
                        (maxWidth / 4) + i * (maxWidth + PADDING_AFTER_CHAR)
                canvas.drawText(chunk2IdText, i, i + 1, xPos, 820f, paint)
            }

            // chunk 3
            for (i in chunk3IdText.indices) {
                val xPos = (canvas.width - size) / 2 +
                        (maxWidth / 4) + i * (maxWidth + PADDING_AFTER_CHAR)
                canvas.drawText(chunk3IdText, i, i + 1, xPos, 870f, paint)
            }

            // Letter spacing is reset before measureText so the box fits the URL as it is drawn;
            // an OCR-B typeface set above stays in effect.
            paint.letterSpacing = 0f
            paint.textSize = 20f
            // draw a white box sized to the campaign url, then the url in it
            val PADDING_HORIZONTAL = 6
            paint.setColor(Color.WHITE)

            val receiptFooterWidth = paint.measureText(ocl.campaignUrl)
            // The box is the URL's measured width plus 6 px on each side, centred, from y 890 to
            // 925; baseline 914 places the black text inside it.
            val receiptFooterBounds = RectF(
                    (canvas.width - receiptFooterWidth) / 2 - PADDING_HORIZONTAL,
                    890f,
                    (canvas.width + receiptFooterWidth) / 2 + PADDING_HORIZONTAL,
                    925f
            )
            canvas.drawRoundRect(receiptFooterBounds, 10f, 10f, paint)
            paint.setColor(Color.BLACK)
            canvas.drawText(ocl.campaignUrl, (canvas.width / 2).toFloat(), 914f, paint)

            return oclReceiptBitmap
        }

        return null
    }

    /**
     * Returns null after printing the stack trace when zxing rejects the input, for example empty
     * data (IllegalArgumentException) or data too large for the level (WriterException), which
     * makes generateOCLQrReceipt return null too.
     */
    private fun generateQr(data: String, errorCorrectionLevelBits: Int): Bitmap? {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.forBits(errorCorrectionLevelBits)

        val qrCodeWriter = QRCodeWriter()

        try {
            val bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, 450, 450, hints)
            // The dimensions are read back from the matrix instead of assuming the requested 450.
            val width = bitMatrix.width
            val height = bitMatrix.height

            val pixels = IntArray(width * height)

            // Fills a row-major array at index y*width + x, black for set modules and white
            // otherwise; setPixels then copies it with stride width.
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (bitMatrix.get(x, y)) {
                        Color.BLACK
                    } else {
                        Color.WHITE
                    }
                }
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        return null
    }

    companion object {
        // image assets and typefaces are read from the app assets
        const val RECEIPT_BASE_IMAGE = "receipt-base-image.png"
        /**
         * These must match the asset file names exactly, including case and the space in the
         * typeface name.
         */
        const val OCL_IMAGE = "ocl-image.png"
        // typeface
        const val OCRB_REGULAR_TYPEFACE = "OCRB Regular.ttf"
    }
}
