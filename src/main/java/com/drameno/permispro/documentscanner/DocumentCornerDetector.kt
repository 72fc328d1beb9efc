/*
 * Finds the four corners of a document page, either in a single-channel camera plane or in an
 * upright bitmap. Both entry points check their input and the vision runtime, shrink the image so
 * its longest side is at most 768 pixels, and pass a grayscale Mat to detectGray. detectGray first
 * rejects frames that are too dark or too flat. It then finds edges and outer contours, keeps the
 * contours that simplify to four corners, and scores them on shape, edge coverage, fill, size and
 * sharpness. The best quad gets a normalized brightness fingerprint. Every native Mat is released
 * in a finally block, and a RuntimeException from OpenCV becomes the "analysis_failed" status.
 */
package com.drameno.permispro.documentscanner

import android.graphics.Bitmap
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** OpenCV detector for the four corners of a document page. */
internal object DocumentCornerDetector {
    /**
     * Longest side, in pixels, of the image that is analysed; larger inputs are scaled down to it,
     * smaller ones are used at full size.
     */
    const val MAX_ANALYSIS_EDGE = 768

    /**
     * Both entry points call this before they create any Mat, so no OpenCV object is built when it
     * returns false.
     */
    fun isAvailable(): Boolean = DocumentVisionRuntime.ensureLoaded()

    /**
     * Reads one byte per pixel from a strided plane, such as a luma plane, and samples it without
     * first copying the whole frame.
     */
    fun detectLuma(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int = 1,
        rotationDegrees: Int = 0,
    ): DocumentCornerDetection {
        if (width < 32 || height < 32 || rowStride <= 0 || pixelStride <= 0 ||
            rotationDegrees !in listOf(0, 90, 180, 270)
        ) {
            return DocumentCornerDetection(null, status = "invalid_frame")
        }
        // The duplicate shares the bytes but has its own position and limit, so reading never
        // moves the caller's buffer.
        val source = buffer.duplicate()
        val base = source.position()
        // The last pixel sits at base + requiredSourceBytes; for 640x480 with rowStride 704 and
        // pixelStride 1 that is base + 337855, which must lie below the limit. A rowSpan of
        // rowStride or more would make rows overlap.
        val rowSpan = (width - 1L) * pixelStride
        val requiredSourceBytes = (height - 1L) * rowStride + rowSpan
        if (rowSpan >= rowStride || base + requiredSourceBytes >= source.limit()) {
            return DocumentCornerDetection(null, status = "invalid_frame")
        }
        if (!isAvailable()) return DocumentCornerDetection(null, status = "vision_unavailable")

        // For example, 1920x1080 gives a scale of 0.4 and a 768x432 sample; inputs whose longest
        // side is 768 or less keep a scale of 1.0.
        val scale = min(1.0, MAX_ANALYSIS_EDGE.toDouble() / maxOf(width, height))
        val sampledWidth = max(32, (width * scale).roundToInt())
        val sampledHeight = max(32, (height * scale).roundToInt())
        val pixels = ByteArray(sampledWidth * sampledHeight)
        for (y in 0 until sampledHeight) {
            // Nearest-neighbour mapping sends the first and last sample rows to rows 0 and
            // height-1. The divisor cannot be zero because each sampled side is at least 32.
            val sourceY = ((y.toLong() * (height - 1)) / (sampledHeight - 1)).toInt()
            for (x in 0 until sampledWidth) {
                val sourceX = ((x.toLong() * (width - 1)) / (sampledWidth - 1)).toInt()
                pixels[y * sampledWidth + x] =
                    source.get(base + sourceY * rowStride + sourceX * pixelStride)
            }
        }
        val sampled = Mat(sampledHeight, sampledWidth, CvType.CV_8UC1)
        val oriented = Mat()
        return try {
            sampled.put(0, 0, pixels)
            // Rotating before detection makes the normalized corners refer to the upright image,
            // not to the sensor orientation.
            when (rotationDegrees) {
                90 -> Core.rotate(sampled, oriented, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(sampled, oriented, Core.ROTATE_180)
                270 -> Core.rotate(sampled, oriented, Core.ROTATE_90_COUNTERCLOCKWISE)
                else -> sampled.copyTo(oriented)
            }
            detectGray(oriented)
        } catch (_: RuntimeException) {
            DocumentCornerDetection(null, status = "analysis_failed")
        } finally {
            oriented.release()
            sampled.release()
        }
    }

    fun detectBitmap(uprightBitmap: Bitmap): DocumentCornerDetection {
        if (uprightBitmap.isRecycled || uprightBitmap.width < 32 || uprightBitmap.height < 32) {
            return DocumentCornerDetection(null, status = "invalid_frame")
        }
        if (!isAvailable()) return DocumentCornerDetection(null, status = "vision_unavailable")
        val scale = min(
            1.0,
            MAX_ANALYSIS_EDGE.toDouble() / maxOf(uprightBitmap.width, uprightBitmap.height),
        )
        // Only images larger than the analysis size are copied, with bilinear filtering.
        val sampled = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                uprightBitmap,
                max(32, (uprightBitmap.width * scale).roundToInt()),
                max(32, (uprightBitmap.height * scale).roundToInt()),
                true,
            )
        } else uprightBitmap
        val rgba = Mat()
        val gray = Mat()
        return try {
            Utils.bitmapToMat(sampled, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            detectGray(gray)
        } catch (_: RuntimeException) {
            DocumentCornerDetection(null, status = "analysis_failed")
        } finally {
            gray.release()
            rgba.release()
            // Only the scaled copy is recycled; the caller's bitmap stays usable.
            if (sampled !== uprightBitmap) sampled.recycle()
        }
    }

    /**
     * Expects an 8-bit single-channel image, because Canny and the fingerprint bytes need one.
     */
    private fun detectGray(gray: Mat): DocumentCornerDetection {
        val meanMat = MatOfDouble()
        val stdMat = MatOfDouble()
        val blurred = Mat()
        val edges = Mat()
        val closed = Mat()
        val hierarchy = Mat()
        val laplacian = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        val contours = ArrayList<MatOfPoint>()
        return try {
            Core.meanStdDev(gray, meanMat, stdMat)
            val brightness = meanMat.toArray()[0]
            val contrast = stdMat.toArray()[0]
            // Brightness is tested first, so a frame that is both dark and flat reports
            // "too_dark".
            if (brightness < 25.0 || contrast < 10.0) {
                return DocumentCornerDetection(
                    quad = null,
                    brightness = brightness,
                    status = if (brightness < 25.0) "too_dark" else "flat_frame",
                )
            }
            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
            Core.meanStdDev(laplacian, meanMat, stdMat)
            // The squared standard deviation of the Laplacian is its variance, which is used as
            // the sharpness value.
            val sharpness = stdMat.toArray()[0].let { it * it }
            Imgproc.GaussianBlur(gray, blurred, Size(5.0, 5.0), 0.0)
            // Canny thresholds follow the mean brightness: a mean of 120 gives 36 and 108, while a
            // mean of 40 gives 12, which is clamped to 25, so the thresholds are 25 and 75.
            val lowCanny = (brightness * 0.30).coerceIn(25.0, 75.0)
            Imgproc.Canny(blurred, edges, lowCanny, lowCanny * 3.0)
            // Closing joins small breaks in the edge lines so a page outline can form one contour;
            // RETR_EXTERNAL then keeps only outermost contours.
            Imgproc.morphologyEx(edges, closed, Imgproc.MORPH_CLOSE, kernel)
            Imgproc.findContours(closed, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            val imageArea = gray.cols().toDouble() * gray.rows()
            // Edge support is measured on the raw Canny edges, not on the closed image.
            val edgeBuffer = ByteArray(edges.rows() * edges.cols())
            edges.get(0, 0, edgeBuffer)
            // The contours that cover at least MIN_AREA of the frame are tried, largest first, and
            // at most 24 of them.
            val candidates = contours.map { contour -> contour to Imgproc.contourArea(contour) }
                .filter { it.second / imageArea >= DocumentQuad.MIN_AREA }
                .sortedByDescending { it.second }
                .take(24)
            var bestQuad: DocumentQuad? = null
            var bestConfidence = 0.0
            for ((contour, area) in candidates) {
                val contour2f = MatOfPoint2f(*contour.toArray())
                val approx = MatOfPoint2f()
                try {
                    val perimeter = Imgproc.arcLength(contour2f, true)
                    // The tolerance is 2.5% of the perimeter; only simplifications that yield
                    // exactly four vertices go on.
                    Imgproc.approxPolyDP(contour2f, approx, perimeter * 0.025, true)
                    val approxPoints = approx.toArray()
                    if (approxPoints.size != 4) continue
                    // Dividing by cols-1 and rows-1 maps the last column and row to 1.0; the Point
                    // mapping further down reverses this.
                    val raw = approxPoints.map {
                        DocumentPoint(
                            it.x / (gray.cols() - 1),
                            it.y / (gray.rows() - 1),
                        )
                    }
                    val quad = DocumentQuad.ordered(raw) ?: continue
                    // Reject quads hugging the frame border with three or more corners.
                    if (quad.points().count {
                            it.x < 0.012 || it.y < 0.012 || it.x > 0.988 || it.y > 0.988
                        } >= 3
                    ) continue
                    val absolute = quad.points().map {
                        Point(it.x * (gray.cols() - 1), it.y * (gray.rows() - 1))
                    }
                    val geometry = geometryQuality(absolute) ?: continue
                    val support = edgeSupport(edgeBuffer, edges.cols(), edges.rows(), absolute)
                    // At least 32 of the 80 points sampled along the sides must lie near an edge.
                    if (support < 0.40) continue
                    // Contour area over quad area: a contour of 0.30 of the frame under a quad of
                    // 0.40 scores 0.75 and is rejected, which removes concave or ragged shapes.
                    val areaAgreement = (area / (quad.areaFraction() * imageArea)).coerceIn(0.0, 1.0)
                    if (areaAgreement < 0.82) continue
                    // The weights sum to 1.0. Size saturates at half the frame and sharpness at a
                    // variance of 100; for example geometry 0.9, support 0.8, agreement 0.95, area
                    // 0.3 and sharpness 200 give 0.855.
                    val confidence = (
                        0.35 * geometry +
                            0.30 * support +
                            0.20 * areaAgreement +
                            0.10 * (quad.areaFraction() / 0.50).coerceIn(0.0, 1.0) +
                            0.05 * (sharpness / 100.0).coerceIn(0.0, 1.0)
                        ).coerceIn(0.0, 1.0)
                    // The comparison is strict, so on a tie the earlier candidate, which has the
                    // larger area, is kept.
                    if (bestQuad == null || confidence > bestConfidence) {
                        bestConfidence = confidence
                        bestQuad = quad
                    }
                } finally {
                    approx.release()
                    contour2f.release()
                }
            }
            // pageFingerprint can return null, so a detected quad can come with no fingerprint.
            bestQuad?.let {
                DocumentCornerDetection(
                    quad = it,
                    confidence = bestConfidence,
                    sharpness = sharpness,
                    brightness = brightness,
                    status = "detected",
                    pageFingerprint = pageFingerprint(gray, it),
                )
            } ?: DocumentCornerDetection(null, sharpness = sharpness, brightness = brightness, status = "no_document")
        } finally {
            contours.forEach { it.release() }
            kernel.release()
            laplacian.release()
            hierarchy.release()
            closed.release()
            edges.release()
            blurred.release()
            stdMat.release()
            meanMat.release()
        }
    }

    /**
     * Warps the quad onto a 16x16 square, with its points taken in order as top-left, top-right,
     * bottom-right and bottom-left. The result is blurred and reduced to 8x8 by area averaging, so
     * the signature follows the page content rather than its position in the frame.
     */
    private fun pageFingerprint(gray: Mat, quad: DocumentQuad): List<Double>? {
        val clockwise = quad.points().map { point ->
            Point(point.x * (gray.cols() - 1), point.y * (gray.rows() - 1))
        }
        val source = MatOfPoint2f(*clockwise.toTypedArray())
        val target = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(15.0, 0.0),
            Point(15.0, 15.0),
            Point(0.0, 15.0),
        )
        var transform: Mat? = null
        val warped = Mat()
        val blurred = Mat()
        val tiny = Mat()
        return try {
            transform = Imgproc.getPerspectiveTransform(source, target)
            Imgproc.warpPerspective(
                gray,
                warped,
                transform,
                Size(16.0, 16.0),
                Imgproc.INTER_LINEAR,
                Core.BORDER_REPLICATE,
            )
            Imgproc.GaussianBlur(warped, blurred, Size(3.0, 3.0), 0.8)
            Imgproc.resize(blurred, tiny, Size(8.0, 8.0), 0.0, 0.0, Imgproc.INTER_AREA)
            // The array length comes from SIGNATURE_LENGTH, so get copies as many bytes as that
            // length and the 8x8 image hold.
            val bytes = ByteArray(DocumentScanContinuity.SIGNATURE_LENGTH)
            tiny.get(0, 0, bytes)
            // Masking with 0xFF turns the signed bytes into brightness values from 0 to 255.
            normalizedFingerprint(bytes.map { (it.toInt() and 0xFF).toDouble() })
        } catch (_: RuntimeException) {
            null
        } finally {
            transform?.release()
            tiny.release()
            blurred.release()
            warped.release()
            target.release()
            source.release()
        }
    }

    /**
     * Centres the samples on zero and scales them to unit length, so the dot product of two
     * results equals their Pearson correlation. Wrong-sized or non-finite input returns null.
     */
    internal fun normalizedFingerprint(samples: List<Double>): List<Double>? {
        if (samples.size != DocumentScanContinuity.SIGNATURE_LENGTH || samples.any { !it.isFinite() }) return null
        val mean = samples.average()
        val centered = samples.map { it - mean }
        val rms = sqrt(centered.sumOf { it * it } / DocumentScanContinuity.SIGNATURE_LENGTH)
        // Patches that are nearly uniform, with an RMS deviation below 1.5 grey levels, return
        // null; this also stops division by a zero norm.
        if (rms < 1.5) return null
        val norm = sqrt(centered.sumOf { it * it })
        return centered.map { it / norm }
    }

    /**
     * Side i runs from point i to point i+1. Returns null when the shape fails a check, otherwise
     * a score in which a rectangle with equal opposite sides gets 1.0.
     */
    private fun geometryQuality(points: List<Point>): Double? {
        val sides = points.indices.map { distance(points[it], points[(it + 1) % 4]) }
        val minSide = sides.minOrNull()!!
        // 35 pixels are measured in the analysed image, not in the source frame.
        if (minSide < 35.0) return null
        val aspect = (sides[0] + sides[2]) / 2.0 / ((sides[1] + sides[3]) / 2.0)
        if (aspect !in 0.25..4.0) return null
        // Worst length ratio between opposite sides.
        val parallelRatio = min(
            min(sides[0], sides[2]) / max(sides[0], sides[2]),
            min(sides[1], sides[3]) / max(sides[1], sides[3]),
        )
        if (parallelRatio < 0.45) return null
        // The sides from point 0 to 1 and from point 3 to 2 must be mostly horizontal: a vertical
        // drop of 100 needs a horizontal run of at least 65.
        if (abs(points[1].x - points[0].x) < abs(points[1].y - points[0].y) * 0.65 ||
            abs(points[2].x - points[3].x) < abs(points[2].y - points[3].y) * 0.65
        ) return null
        // Each value is the absolute cosine of a corner angle; the 0.55 limit keeps corners
        // between about 57 and 123 degrees.
        val cosines = points.indices.map { index ->
            val current = points[index]
            val previous = points[(index + 3) % 4]
            val next = points[(index + 1) % 4]
            abs(
                (previous.x - current.x) * (next.x - current.x) +
                    (previous.y - current.y) * (next.y - current.y),
            ) / (distance(previous, current) * distance(next, current))
        }
        if (cosines.maxOrNull()!! > 0.55) return null
        return 0.65 * (1.0 - cosines.average()) + 0.35 * parallelRatio
    }

    /**
     * Samples 20 points inside each side, at t = 1/21 to 20/21 so the corners are left out. A
     * point counts when any edge pixel lies in the 5x5 window around it, and neighbours outside
     * the image are skipped.
     */
    private fun edgeSupport(
        edges: ByteArray,
        width: Int,
        height: Int,
        points: List<Point>,
    ): Double {
        var supported = 0
        for (index in points.indices) {
            val start = points[index]
            val end = points[(index + 1) % 4]
            for (step in 1..20) {
                val t = step / 21.0
                val x = (start.x + (end.x - start.x) * t).roundToInt()
                val y = (start.y + (end.y - start.y) * t).roundToInt()
                var found = false
                for (dy in -2..2) {
                    for (dx in -2..2) {
                        val px = x + dx
                        val py = y + dy
                        if (px in 0 until width && py in 0 until height &&
                            edges[py * width + px] != 0.toByte()
                        ) found = true
                    }
                }
                if (found) supported++
            }
        }
        // Four sides sampled at 20 points each.
        return supported / 80.0
    }

    private fun distance(first: Point, second: Point): Double =
        hypot(first.x - second.x, first.y - second.y)
}
