/*
 * Holds one corner-detection result and derives three checks from it: whether a crop is allowed,
 * whether the stricter auto-capture thresholds hold, and whether an empty result counts as a
 * document-free scene.
 */
package com.drameno.permispro.documentscanner

internal data class DocumentCornerDetection(
    val quad: DocumentQuad?,
    val confidence: Double = 0.0,
    val sharpness: Double = 0.0,
    val brightness: Double = 0.0,
    val status: String = "no_document",
    val pageFingerprint: List<Double>? = null
) {
    /**
     * Each metric must be finite and within range, which also rejects NaN.
     */
    val canCrop: Boolean
        get() = quad?.isValid == true &&
            confidence.isFinite() &&
            confidence in 0.72..1.0 &&
            sharpness.isFinite() &&
            sharpness >= 25.0 &&
            brightness.isFinite() &&
            brightness in 30.0..255.0

    /**
     * Stricter than canCrop: it needs areaFraction() of at least 0.22 and every corner at least
     * 0.018 in from each frame edge.
     */
    val autoCaptureReady: Boolean
        get() = quad != null &&
            canCrop &&
            confidence >= 0.84 &&
            sharpness >= 65.0 &&
            brightness >= 40.0 &&
            quad.areaFraction() >= 0.22 &&
            quad.points().all { it.x in 0.018..0.982 && it.y in 0.018..0.982 }

    /** True only when no quad was found for an empty or flat frame that is bright enough to trust. */
    val sceneEmptyEvidence: Boolean
        get() = quad == null &&
            (status == "no_document" || status == "flat_frame") &&
            brightness.isFinite() &&
            brightness in 25.0..255.0
}
