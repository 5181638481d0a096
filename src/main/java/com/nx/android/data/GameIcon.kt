/*
 * Decodes an image file into a Bitmap by reading its bounds first, then decoding at a power-of-two
 * sample size; a missing file or any exception yields null.
 */
package com.nx.android.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/** Decodes a game's icon, downsampled by powers of two toward [maxSize]. */
object GameIcon {

    fun decode(path: String, maxSize: Int): Bitmap? = try {
        val src = File(path)
        if (!src.isFile) {
            null
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(src.absolutePath, bounds)
            var sample = 1
            // Doubles sample while both sides stay at least maxSize; e.g. 1000x800 with maxSize
            // 200 stops at 4, giving 250x200.
            while (bounds.outWidth / (sample * 2) >= maxSize &&
                bounds.outHeight / (sample * 2) >= maxSize
            ) sample *= 2
            BitmapFactory.decodeFile(
                src.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }
    } catch (_: Exception) {
        null
    }
}
