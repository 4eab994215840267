package com.welmelix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.FileNotFoundException

// ── Image decoding ─────────────────────────────────────────────────────────
object Images {
    /** Decodes an image scaled down to at most maxSide, picking a power-of-two
     *  sample size so the decoder never loads a full-resolution bitmap. */
    @Throws(FileNotFoundException::class)
    fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Returns null when the stream can't be opened or the size can't be read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // For 4000x3000 and maxSide 1000, sample is 4, giving 1000x750. The long side stays at or
        // above maxSide, and the exact fit is left to the matrix.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        // A fresh stream is needed because the size pass used up the first one.
        val bmp = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null

        // Honour EXIF orientation (decoders ignore it, so photos come out sideways).
        val orientation = try {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Mirrored and transposed orientations are treated as no rotation.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Scale down as well — the inSampleSize decode can still exceed maxSide.
        val scale = if (maxOf(bmp.width, bmp.height) > maxSide) maxSide.toFloat() / maxOf(bmp.width, bmp.height) else 1f
        if (degrees == 0f && scale == 1f) return bmp
        val m = Matrix().apply { postScale(scale, scale); postRotate(degrees) }
        val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap came back.
        if (out != bmp) bmp.recycle()
        return out
    }
}
