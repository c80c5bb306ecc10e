/* Stand-in for ML Kit's InputImage (its engine cannot run on the JVM): a bitmap to read. */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
