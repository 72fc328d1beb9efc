// Stand-in for OpenCV's Android Utils, whose library holds only Android natives: copies a Bitmap's
// pixels to and from an RGBA Mat (CV_8UC4), as the Android glue does for ARGB_8888 bitmaps.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
  @JvmStatic
  fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val rgba = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { index, argb ->
      rgba[index * 4] = (argb shr 16).toByte()
      rgba[index * 4 + 1] = (argb shr 8).toByte()
      rgba[index * 4 + 2] = argb.toByte()
      rgba[index * 4 + 3] = (argb ushr 24).toByte()
    }
    mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
    mat.put(0, 0, rgba)
  }

  @JvmStatic
  fun matToBitmap(mat: Mat, bitmap: Bitmap) {
    require(mat.type() == CvType.CV_8UC4 && mat.cols() == bitmap.width && mat.rows() == bitmap.height) {
      "matToBitmap needs an RGBA Mat of the bitmap's size"
    }
    val rgba = ByteArray(mat.cols() * mat.rows() * 4)
    mat.get(0, 0, rgba)
    val pixels = IntArray(mat.cols() * mat.rows()) { index ->
      val r = rgba[index * 4].toInt() and 0xFF
      val g = rgba[index * 4 + 1].toInt() and 0xFF
      val b = rgba[index * 4 + 2].toInt() and 0xFF
      val a = rgba[index * 4 + 3].toInt() and 0xFF
      (a shl 24) or (r shl 16) or (g shl 8) or b
    }
    bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  }
}
