/*
 * Turns an upright photo into a stored document JPEG. The bitmap is first scaled so its longest
 * edge is at most 2560 px. Corners are taken from the given detection, or detected on the scaled
 * copy, and used for an OpenCV perspective crop when the vision runtime loads. Any failure in the
 * crop falls back to the uncropped image. The result is encoded at quality 92, its EXIF
 * orientation is reset, the file is synced and size-checked, and failures delete the file.
 */
package com.drameno.permispro.documentscanner

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

internal object DocumentImageProcessor {

    const val MAX_OUTPUT_EDGE = 2_560
    const val JPEG_QUALITY = 92
    private const val MAX_OUTPUT_BYTES = 15L * 1024L * 1024L

    fun process(
        uprightBitmap: Bitmap,
        outputFile: File,
        detection: DocumentCornerDetection? = null
    ): ProcessedDocument {
        require(!uprightBitmap.isRecycled && uprightBitmap.width > 0 && uprightBitmap.height > 0)
        if (outputFile.exists()) {
            // These checks run before the try, so a rejected file is left in place; only a missing
            // or empty regular file may be written.
            require(outputFile.isFile && outputFile.length() == 0L) { "document_output_already_exists" }
        }
        // A 4000x3000 input gives 2560/4000 = 0.64, so 2560x1920. Inputs already within the limit
        // get 1.0 and are used as they are.
        val downscaleRatio = minOf(
            1.0,
            MAX_OUTPUT_EDGE.toDouble() /
                maxOf(uprightBitmap.width, uprightBitmap.height).toDouble()
        )
        val working = if (downscaleRatio < 1.0) {
            // The floor of 1 keeps a very thin image from rounding to a zero dimension.
            val targetWidth = max(
                1,
                (uprightBitmap.width * downscaleRatio).roundToInt()
            )
            val targetHeight = max(
                1,
                (uprightBitmap.height * downscaleRatio).roundToInt()
            )
            Bitmap.createScaledBitmap(
                uprightBitmap,
                targetWidth,
                targetHeight,
                true
            )
        } else {
            uprightBitmap
        }
        var cropped: Bitmap? = null
        try {
            // A detection made here runs on the scaled copy. The quad is normalized, so either
            // source maps onto the working bitmap.
            val usableDetection = detection
                ?: DocumentCornerDetector.detectBitmap(working)
            if (usableDetection.canCrop && DocumentVisionRuntime.ensureLoaded()) {
                // Besides this RuntimeException fallback, perspectiveCrop returns null for an
                // invalid quad or one too small, which also leaves the image uncropped.
                cropped = try {
                    perspectiveCrop(
                        source = working,
                        quad = usableDetection.quad!!
                    )
                } catch (_: RuntimeException) {
                    null
                }
            }
            val finalBitmap = cropped ?: working
            FileOutputStream(outputFile).use { output ->
                if (!finalBitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY,
                        output
                    )
                ) {
                    error("document_image_encode_failed")
                }
                // Flushes the JPEG to storage before ExifInterface reopens and rewrites the file.
                output.fd.sync()
            }
            ExifInterface(outputFile.absolutePath).apply {
                // The pixels are already upright, so orientation 1 stops viewers from rotating
                // them again.
                setAttribute(ExifInterface.TAG_ORIENTATION, "1")
                saveAttributes()
            }
            // saveAttributes rewrote the file, so it is synced a second time.
            RandomAccessFile(outputFile, "rw").use { it.fd.sync() }
            val size = outputFile.length()
            // The allowed range is 1 byte to 15 MiB. Anything outside it throws here, and the
            // catch below deletes the file.
            check(size in 1..MAX_OUTPUT_BYTES) { "document_image_size_invalid" }
            return ProcessedDocument(
                file = outputFile,
                width = finalBitmap.width,
                height = finalBitmap.height,
                cropped = cropped != null
            )
        } catch (error: Exception) {
            // The partial file is removed on every failure inside the try, and the original
            // exception is rethrown.
            outputFile.delete()
            throw error
        } finally {
            cropped?.recycle()
            // Only the scaled copy made here is recycled; the caller still owns uprightBitmap.
            if (working !== uprightBitmap) working.recycle()
        }
    }

    /**
     * Maps the normalized quad to pixel coordinates and sizes the output from the longer of each
     * pair of opposite edges. It then warps that region into a rectangle, or returns null when the
     * quad is invalid or under 64 px on either side.
     */
    private fun perspectiveCrop(
        source: Bitmap,
        quad: DocumentQuad
    ): Bitmap? {
        if (!quad.isValid) return null
        // Scaling by size minus 1 puts 1.0 on the last pixel. The TL, TR, BR, BL order matches the
        // destination corners below.
        val sourcePoints = quad.points().map { point ->
            Point(
                point.x * (source.width - 1),
                point.y * (source.height - 1)
            )
        }
        val topWidth = distance(sourcePoints[0], sourcePoints[1])
        val bottomWidth = distance(sourcePoints[3], sourcePoints[2])
        val leftHeight = distance(sourcePoints[0], sourcePoints[3])
        val rightHeight = distance(sourcePoints[1], sourcePoints[2])
        // A top edge of 800 px and a bottom edge of 760 px give an output width of 800.
        val outputWidth = max(topWidth, bottomWidth)
        val outputHeight = max(leftHeight, rightHeight)
        if (outputWidth < 64.0 || outputHeight < 64.0) return null
        // The warped edges can still exceed the limit, for example 3000x2000 scales by about 0.853
        // to 2560x1707.
        val scale = minOf(
            1.0,
            MAX_OUTPUT_EDGE.toDouble() / maxOf(outputWidth, outputHeight)
        )
        val finalWidth = max(2, (outputWidth * scale).roundToInt())
        val finalHeight = max(2, (outputHeight * scale).roundToInt())

        val sourceMat = Mat()
        val outputMat = Mat()
        var transform: Mat? = null
        val source2f = MatOfPoint2f(*sourcePoints.toTypedArray())
        val destination2f = MatOfPoint2f(
            Point(0.0, 0.0),
            Point((finalWidth - 1).toDouble(), 0.0),
            Point((finalWidth - 1).toDouble(), (finalHeight - 1).toDouble()),
            Point(0.0, (finalHeight - 1).toDouble())
        )
        var result: Bitmap? = null
        return try {
            Utils.bitmapToMat(source, sourceMat)
            transform = Imgproc.getPerspectiveTransform(source2f, destination2f)
            Imgproc.warpPerspective(
                sourceMat,
                outputMat,
                transform,
                Size(finalWidth.toDouble(), finalHeight.toDouble()),
                Imgproc.INTER_LINEAR,
                Core.BORDER_REPLICATE
            )
            // The source matrix is freed before the output bitmap is allocated, which lowers peak
            // memory; the finally block releases it again.
            sourceMat.release()
            result = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(outputMat, result)
            result
        } catch (error: RuntimeException) {
            // Drops the output bitmap if conversion fails after it was allocated.
            result?.recycle()
            throw error
        } finally {
            // Native matrices are released on success and on failure alike.
            transform?.release()
            destination2f.release()
            source2f.release()
            outputMat.release()
            sourceMat.release()
        }
    }

    private fun distance(first: Point, second: Point): Double =
        hypot(first.x - second.x, first.y - second.y)
}
