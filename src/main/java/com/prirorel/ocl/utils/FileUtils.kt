package com.prirorel.ocl.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import java.io.IOException

object FileUtils {
    /**
     * Extension function on Context to read a bitmap from assets folder.
     * <p>
     *  This function handles exception internally and in case of any error, it returns null.
     *
     * @param fileName - relative path of file in assets folder.
     * @return bitmap of the supplied file name/null in case of failure.
     */
    fun Context.readBitmapFromAssetsFile(fileName: String): Bitmap? {
        val bitmap: Bitmap?
        try {
            // decodeStream returns null for undecodable content, so null covers both a missing
            // file and a bad image.
            bitmap = assets.open(fileName).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            return null
        }
        return bitmap
    }

    /**
     * Extension function on Context to read a font from assets folder.
     * <p>
     *  This function handles exception internally and in case of any error, it returns null.
     *
     * @param fileName - relative path of file in assets folder.
     * @return typeface of the supplied file name/null in case of failure.
     */
    fun Context.readTypefaceFromFile(fileName: String): Typeface? {
        val typeface: Typeface?
        try {
            // createFromAsset throws a RuntimeException when the font cannot be built, which is
            // why that type is caught.
            typeface = Typeface.create(Typeface.createFromAsset(assets, fileName), Typeface.NORMAL)
        } catch (e: java.lang.RuntimeException) {
            return null
        }
        return typeface
    }

    /**
     *
     * Extension function on Context to read a bitmap from the supplied file uri.
     * This function handles exception internally and in case of any error, it returns null.
     *
     * @param fileUri - uri of file
     * @return bitmap of the supplied file/ null in case of failure.
     *
     */
    fun Context.readBitmapFromFileUri(fileUri: Uri): Bitmap? {
        val bitmap: Bitmap?
        try {
            bitmap = contentResolver.openInputStream(fileUri)?.use { BitmapFactory.decodeStream(it) }
        } catch (exception: Exception) {
            return null
        }
        return bitmap
    }
}
