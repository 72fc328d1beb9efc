/*
 * Holds a document outline as four corners in normalized 0..1 image coordinates. ordered() assigns
 * four unordered points to corners, and isValid decides whether the outline can be used. The
 * checks cover range, enclosed area, top/bottom and left/right placement, and strictly convex
 * clockwise turns.
 */
package com.drameno.permispro.documentscanner

import kotlin.math.abs

internal typealias DocumentPoint = AutoCapturePolicy.Point

internal data class DocumentQuad(
    val topLeft: DocumentPoint,
    val topRight: DocumentPoint,
    val bottomRight: DocumentPoint,
    val bottomLeft: DocumentPoint
) {
    companion object {
        /**
         * Area limits as a fraction of the whole frame, whose area is 1.0.
         */
        const val MIN_AREA = 0.16
        const val MAX_AREA = 0.965

        fun ordered(points: List<DocumentPoint>): DocumentQuad? {
            if (points.size != 4) return null
            // For (0.1,0.2), (0.9,0.1), (0.85,0.9) and (0.15,0.8), the two smallest y values form
            // the top row. That gives TL (0.1,0.2), TR (0.9,0.1), BR (0.85,0.9) and BL (0.15,0.8).
            val ordered = points.sortedWith(
                compareBy<DocumentPoint> { it.y }.thenBy { it.x }
            )
            val top = ordered.take(2).sortedBy { it.x }
            val bottom = ordered.takeLast(2).sortedBy { it.x }
            val quad = DocumentQuad(
                topLeft = top[0],
                topRight = top[1],
                bottomRight = bottom[1],
                bottomLeft = bottom[0]
            )
            // Returns null rather than an outline that fails validation.
            return quad.takeIf { it.isValid }
        }
    }

    /**
     * The clockwise order is relied on by the area and cross-product checks and by the perspective
     * crop.
     */
    fun points(): List<DocumentPoint> =
        listOf(topLeft, topRight, bottomRight, bottomLeft)

    fun areaFraction(): Double {
        val values = points()
        // Shoelace sum. The full square (0,0), (1,0), (1,1), (0,1) sums to 2, giving area 1.0,
        // which is above MAX_AREA. abs makes the winding direction irrelevant to the area.
        var twiceArea = 0.0
        values.indices.forEach { index ->
            val current = values[index]
            val next = values[(index + 1) % values.size]
            twiceArea += current.x * next.y - next.x * current.y
        }
        return abs(twiceArea) / 2.0
    }

    val isValid: Boolean
        get() {
            val values = points()
            // NaN or infinite coordinates are rejected; both ends of 0..1 are allowed.
            if (values.any {
                    !it.x.isFinite() || !it.y.isFinite() ||
                        it.x !in 0.0..1.0 || it.y !in 0.0..1.0
                }
            ) return false
            val area = areaFraction()
            if (area !in MIN_AREA..MAX_AREA) return false

            // In image coordinates, Y increases downward. A positive cross
            // product means this traversal is clockwise and convex.
            if (topLeft.y + topRight.y >= bottomLeft.y + bottomRight.y) {
                return false
            }
            if (topLeft.x + bottomLeft.x >= topRight.x + bottomRight.x) {
                return false
            }

            return values.indices.all { index ->
                val first = values[index]
                val second = values[(index + 1) % values.size]
                val third = values[(index + 2) % values.size]
                val cross = (second.x - first.x) * (third.y - second.y) -
                    (second.y - first.y) * (third.x - second.x)
                // The small positive margin rejects near-collinear corners as well as reflex ones.
                cross > 0.002
            }
        }
}
