package com.drameno.permispro.documentscanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.drameno.permispro.documentscanner.DocumentCornerDetector.detectLuma
import com.drameno.permispro.documentscanner.DocumentImageProcessor.process
import java.net.URLClassLoader
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page (205) over x 20..85%, y 15..85%, on 50, with a photo block and two bars (70); [other] mirrors them. */
internal fun pageLuma(w: Int, h: Int, other: Boolean = false) = ByteArray(w * h) { i ->
  val u = (i % w - 0.2 * w) / (0.65 * w)
  val v = (i / w - 0.15 * h) / (0.7 * h)
  val x = if (other) 1 - u else u
  val print = x in 0.08..0.38 && v in 0.15..0.75 || x in 0.48..0.9 && (v * 5).toInt() % 2 == 1
  (if (u !in 0.0..1.0 || v !in 0.0..1.0) 50 else if (print) 70 else 205).toByte()
}

internal fun grayBitmap(luma: ByteArray, w: Int, h: Int): Bitmap =
  Bitmap.createBitmap(IntArray(w * h) { (luma[it].toInt() and 0xFF) * 0x10101 or (0xFF shl 24) }, w, h, Bitmap.Config.ARGB_8888)

private fun pageBitmap(w: Int, h: Int) = grayBitmap(pageLuma(w, h), w, h)

@RunWith(RobolectricTestRunner::class)
internal class DocumentVisionTest {
  @get:Rule val dir = TemporaryFolder()

  private fun assertPage(found: DocumentCornerDetection) {
    assertTrue(found.canCrop && found.autoCaptureReady)
    val corners = found.quad!!.points().flatMap { listOf(it.x, it.y) }
    listOf(0.2, 0.15, 0.85, 0.15, 0.85, 0.85, 0.2, 0.85).zip(corners) { a, b -> assertEquals(a, b, 0.01) }
  }

  private infix fun List<Double>.dot(b: List<Double>) = indices.sumOf { this[it] * b[it] }

  @Test
  fun lumaFramesGiveTheUprightPage() {
    val upright = pageLuma(640, 480)
    val found = detectLuma(ByteBuffer.wrap(upright), 640, 480, 640)
    assertPage(found)
    val print = found.pageFingerprint!!
    assertEquals(64, print.size)
    // The frame turned a quarter left, from position 7, rows of 1000 bytes, pixelStride 2, junk between.
    val sensor = ByteArray(7 + 640 * 1000) { -1 }
    for (y in 0 until 640) for (x in 0 until 480) sensor[7 + y * 1000 + x * 2] = upright[x * 640 + 639 - y]
    val buffer = ByteBuffer.wrap(sensor).position(7)
    val turned = detectLuma(buffer, 480, 640, 1000, 2, 90)
    assertPage(turned)
    assertEquals(7 to sensor.size, buffer.position() to buffer.limit())
    assertTrue((print dot turned.pageFingerprint!!) > 0.94)
    val other = detectLuma(ByteBuffer.wrap(pageLuma(640, 480, true)), 640, 480, 640)
    assertTrue((print dot other.pageFingerprint!!) < 0.8)
    // A row stride under the width, a buffer a byte short, dark and flat (too_dark wins), flat.
    assertEquals(
      listOf("invalid_frame", "invalid_frame", "too_dark", "flat_frame"),
      listOf(Triple(128, 63, 4096), Triple(128, 64, 4095), Triple(10, 64, 4096), Triple(128, 64, 4096)).map { (fill, stride, size) ->
        detectLuma(ByteBuffer.wrap(ByteArray(size) { fill.toByte() }), 64, 64, stride).status
      },
    )
  }

  @Test
  fun bitmapsGiveTheUprightCroppedPage() {
    // 3200x2400 is scaled to 2560x1920, where the page is 1664x1344.
    val out = dir.newFile()
    val done = process(pageBitmap(3200, 2400), out)
    assertTrue(done.cropped)
    assertEquals(1664.0, done.width.toDouble(), 17.0)
    assertEquals(1344.0, done.height.toDouble(), 14.0)
    assertEquals(1, ExifInterface(out).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    // Upright, not mirrored: the photo block is top left.
    val jpeg = BitmapFactory.decodeFile(out.path)
    val dark = listOf(0.2 to 0.2, 0.2 to 0.8, 0.8 to 0.5).map { (u, v) -> jpeg.getPixel((u * jpeg.width).toInt(), (v * jpeg.height).toInt()) and 0xFF < 128 }
    assertEquals(listOf(true, false, false), dark)

    val small = pageBitmap(640, 480)
    val found = DocumentCornerDetector.detectBitmap(small).also(::assertPage)
    val length = out.length()
    assertThrows(IllegalArgumentException::class.java) { process(small, out) }
    assertEquals(length, out.length())
    // Confidence too low for canCrop: the whole image, not upscaled.
    val whole = dir.newFile()
    val unsure = found.copy(confidence = 0.7)
    assertEquals(ProcessedDocument(whole, 640, 480, false), process(small, whole, unsure))
    // Skia can't encode ALPHA_8 as JPEG: the file is removed.
    val mask = Bitmap.createBitmap(64, 64, Bitmap.Config.ALPHA_8)
    val failed = dir.root.resolve("failed")
    assertThrows(IllegalStateException::class.java) { process(mask, failed, unsure) }
    assertFalse(failed.exists())
  }
}

internal class DocumentVisionRuntimeTest {
  @Test
  fun withoutTheNativeLibraryItGivesFalse() {
    // The runtime in a class loader of its own that can't find OpenCV's native library.
    val jars = listOf(DocumentVisionRuntime::class, nu.pattern.OpenCV::class, Unit::class)
      .map { it.java.protectionDomain.codeSource.location }.toTypedArray()
    val loader = object : URLClassLoader(jars, getPlatformClassLoader()) {
      override fun getResource(name: String) = if ("opencv_java" in name) null else super.getResource(name)
    }
    val runtime = loader.loadClass(DocumentVisionRuntime::class.java.name)
    val ensureLoaded = { runtime.getMethod("ensureLoaded").invoke(runtime.getField("INSTANCE").get(null)) }
    // The stand-in throws ExceptionInInitializerError, later NoClassDefFoundError.
    assertEquals(listOf(false, false), listOf(ensureLoaded(), ensureLoaded()))
  }
}
