/*
 * Turns a picked image into a base64 JPEG sized for upload, and splits reply text into chat
 * bubbles. The image path reads the bytes once, probes the dimensions, decodes at a power-of-two
 * sample, scales the long edge to the cap, then compresses. Any failure returns null instead of
 * throwing.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import kotlin.math.max

// ---------------------------------------------------------------------------
// Image helper
// ---------------------------------------------------------------------------
// Decode + downscale a picked image to JPEG, capped at [maxDim] px on the
// longest side, then return base64 + mime type.
private fun encodeImageForUpload(
    context: Context,
    uri: Uri,
    maxDim: Int = 1568,
    quality: Int = 85
): Pair<String, String>? {
    return try {
        val resolver = context.contentResolver
        // A null stream returns null early. The whole file is kept in memory so it can be decoded
        // twice.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null

        // Sample down with inSampleSize if the source is huge, before the
        // precise scale below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // With 6000x4000 and maxDim 1568 the limit is 3136: 6000 exceeds it, so sample becomes 2,
        // and 3000 fits, so the decode is 3000x2000.
        while (bounds.outWidth / sample > maxDim * 2 || bounds.outHeight / sample > maxDim * 2) {
            sample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null

        // Final precise scale to maxDim on the long edge.
        val longEdge = max(bmp.width, bmp.height).toFloat()
        val scaled = if (longEdge > maxDim) {
            // One ratio for both sides keeps the aspect: 3000x2000 gives k≈0.523 and 1568x1045.
            // coerceAtLeast stops a very thin image from reaching zero.
            val k = maxDim / longEdge
            val w = (bmp.width * k).toInt().coerceAtLeast(1)
            val h = (bmp.height * k).toInt().coerceAtLeast(1)
            android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true)
        } else bmp

        val out = ByteArrayOutputStream()
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP keeps the base64 free of line breaks. The mime type is always JPEG, whatever the
        // source format was.
        Pair(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "image/jpeg")
    } catch (_: Exception) {
        null
    }
}

// ---------------------------------------------------------------------------
// Bubble splitter
// ---------------------------------------------------------------------------
// Split on blank-line breaks so each part renders as its own chat bubble.
// Falls back to the whole text if no non-empty part remains.
private fun splitIntoBubbles(text: String): List<String> =
    text.split(Regex("\\n\\s*\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .ifEmpty { listOf(text) }
