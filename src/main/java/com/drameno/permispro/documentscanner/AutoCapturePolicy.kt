/*
 * Decides, frame by frame, whether a document scanner should fire an automatic capture, and
 * numbers captures so only one runs at a time. Camera start, stop and page changes reset the
 * tracked state, and evaluate is then called once per frame. Each call walks a chain of gates, and
 * the first one that fails becomes the returned Reason. Stability is measured against an anchor
 * quad that is reset by corner movement, quality loss or a long frame gap. A token from evaluate
 * or tryManualCapture blocks all further captures until finishCapture receives that same token.
 */
package com.drameno.permispro.documentscanner

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Gates automatic capture on settled focus, acceptable frame quality and a stable document quad,
 * and allows only one capture in flight at a time.
 */
class AutoCapturePolicy {
    /**
     * Names the gate in evaluate that produced a Decision.
     */
    enum class Reason {
        CAMERA_INACTIVE,
        CAPTURE_IN_FLIGHT,
        STALE_FRAME,
        QUALITY_UNKNOWN,
        QUALITY_REJECTED,
        FOCUS_UNSETTLED,
        QUAD_INVALID,
        WAITING_FOR_FRAME,
        STABILIZING,
        CAPTURE_READY,
    }

    data class Point(val x: Double, val y: Double)

    /**
     * captureToken is non-null only when shouldCapture is true, and it must be passed back to
     * finishCapture; stableProgress is 1.0 on capture, 0.0 when a gate clears state, and otherwise
     * comes from progress().
     */
    data class Decision(
        val shouldCapture: Boolean,
        val captureToken: Long?,
        val stableProgress: Double,
        val reason: Reason,
    )

    private var active = false
    private var startedAtMs = 0L
    /**
     * A later frame must be strictly newer than this timestamp, or it is treated as stale.
     */
    private var lastObservedAtMs: Long? = null
    /**
     * Cleared by clearTracking, so the FOCUS_SETTLE_MS wait restarts after any loss of focus.
     */
    private var focusSettledAtMs: Long? = null
    private var stableAtMs: Long? = null
    private var stableSamples = 0
    /**
     * Corners of the first frame in the current stable run; later frames are compared with it
     * rather than with the previous frame, so slow drift past the jitter limit also restarts the
     * run.
     */
    private var anchor: List<Point>? = null
    private var lastAcceptedAtMs: Long? = null
    /**
     * While set, evaluate and tryManualCapture refuse to start another capture.
     */
    private var inFlightToken: Long? = null
    private var nextCaptureToken = 1L

    @Synchronized
    fun onCameraStarted(nowMs: Long) {
        require(nowMs >= 0) { "Monotonic timestamp must be nonnegative" }
        active = true
        startedAtMs = nowMs
        lastObservedAtMs = null
        clearTracking()
    }

    @Synchronized
    fun onCameraStopped() {
        active = false
        lastObservedAtMs = null
        clearTracking()
    }

    @Synchronized
    fun resetForPageChange() {
        clearTracking()
    }

    @Synchronized
    fun evaluate(
        nowMs: Long,
        corners: List<Point>?,
        qualityAcceptable: Boolean?,
        focusSettled: Boolean?,
    ): Decision {
        if (!active) return Decision(false, null, 0.0, Reason.CAMERA_INACTIVE)
        if (inFlightToken != null) return Decision(false, null, 0.0, Reason.CAPTURE_IN_FLIGHT)
        val lastFrame = lastObservedAtMs
        // A frame earlier than camera start, or not strictly later than the last one, drops all
        // tracking, including the focus start time.
        if (nowMs < startedAtMs || (lastFrame != null && nowMs <= lastFrame)) {
            clearTracking()
            return Decision(false, null, 0.0, Reason.STALE_FRAME)
        }
        lastObservedAtMs = nowMs
        if (focusSettled != true) {
            clearTracking()
            return Decision(false, null, 0.0, Reason.FOCUS_UNSETTLED)
        }
        // Only focus loss clears this start time; quality and quad failures below clear stability
        // but keep it.
        if (focusSettledAtMs == null) focusSettledAtMs = nowMs
        if (qualityAcceptable != true) {
            clearStability()
            return Decision(
                false,
                null,
                0.0,
                if (qualityAcceptable == null) Reason.QUALITY_UNKNOWN else Reason.QUALITY_REJECTED,
            )
        }
        if (!validQuad(corners)) {
            clearStability()
            return Decision(false, null, 0.0, Reason.QUAD_INVALID)
        }
        val points = corners!!
        // Each corner is compared with the anchor corner at the same index; a move from
        // (0.20,0.20) to (0.21,0.21) is about 0.014, which is inside the 0.015 limit.
        anchor?.let { previous ->
            val moved = points.indices.any { index ->
                val dx = points[index].x - previous[index].x
                val dy = points[index].y - previous[index].y
                hypot(dx, dy) > MAX_CORNER_JITTER
            }
            if (moved) clearStability()
        }
        val previousAccepted = lastAcceptedAtMs
        // Frames closer than 160 ms to the last accepted frame add no sample, but the anchor check
        // above still applies to them.
        if (previousAccepted != null && nowMs - previousAccepted < MIN_FRAME_INTERVAL_MS) {
            return Decision(false, null, progress(nowMs), Reason.WAITING_FOR_FRAME)
        }
        // A gap over 350 ms breaks the run, so this frame starts a new anchor below.
        if (previousAccepted != null && nowMs - previousAccepted > MAX_FRAME_GAP_MS) clearStability()
        if (anchor == null) {
            anchor = points.toList()
            stableAtMs = nowMs
            stableSamples = 1
        } else {
            stableSamples += 1
        }
        lastAcceptedAtMs = nowMs
        // Both values are non-null here, because this call or an earlier one set them along with
        // the anchor and the focus run.
        val stableAt = stableAtMs!!
        val focusAt = focusSettledAtMs!!
        // At one accepted frame every 180 ms, the sixth sample lands 900 ms after the anchor and
        // meets both limits at once, provided focus has held for at least 300 ms.
        return if (
            nowMs - stableAt >= STABLE_DURATION_MS &&
            stableSamples >= MIN_STABLE_SAMPLES &&
            nowMs - focusAt >= FOCUS_SETTLE_MS
        ) {
            Decision(true, reserveCapture(), 1.0, Reason.CAPTURE_READY)
        } else {
            Decision(false, null, progress(nowMs), Reason.STABILIZING)
        }
    }

    @Synchronized
    fun tryManualCapture(nowMs: Long): Long? {
        // Bypasses the focus, quality and stability gates, and accepts a timestamp equal to the
        // last frame, which evaluate rejects.
        val previous = lastObservedAtMs
        if (!active || inFlightToken != null || nowMs < startedAtMs ||
            (previous != null && nowMs < previous)
        ) {
            return null
        }
        return reserveCapture()
    }

    @Synchronized
    fun finishCapture(captureToken: Long): Boolean {
        // An unknown or stale token returns false and leaves the current capture blocking.
        if (inFlightToken != captureToken) return false
        inFlightToken = null
        clearTracking()
        return true
    }

    private fun reserveCapture(): Long {
        val token = nextCaptureToken
        nextCaptureToken += 1
        inFlightToken = token
        return token
    }

    private fun progress(nowMs: Long): Double {
        val stableAt = stableAtMs ?: return 0.0
        // Takes the lower of the time fraction and the sample fraction; 450 ms with 4 samples
        // gives min(0.5, 0.67) = 0.5.
        val durationProgress = (nowMs - stableAt).toDouble() / STABLE_DURATION_MS.toDouble()
        val sampleProgress = stableSamples.toDouble() / MIN_STABLE_SAMPLES.toDouble()
        return minOf(durationProgress, sampleProgress).coerceIn(0.0, 1.0)
    }

    private fun clearTracking() {
        focusSettledAtMs = null
        clearStability()
    }

    private fun clearStability() {
        anchor = null
        stableAtMs = null
        stableSamples = 0
        lastAcceptedAtMs = null
    }

    private fun validQuad(corners: List<Point>?): Boolean {
        if (corners == null || corners.size != FIXED_CORNER_COUNT) return false
        if (corners.any {
                !it.x.isFinite() || !it.y.isFinite() || it.x !in 0.0..1.0 || it.y !in 0.0..1.0
            }) {
            return false
        }
        // Every consecutive corner triple must turn the same way, so only a strictly convex quad
        // in either winding passes, and each edge must be at least MIN_EDGE_LENGTH long.
        var turnDirection = 0
        var signedArea = 0.0
        for (index in corners.indices) {
            val previous = corners[index]
            val current = corners[(index + 1) % FIXED_CORNER_COUNT]
            val next = corners[(index + 2) % FIXED_CORNER_COUNT]
            if (hypot(previous.x - current.x, previous.y - current.y) < MIN_EDGE_LENGTH) return false
            val turn = (current.x - previous.x) * (next.y - current.y) -
                (current.y - previous.y) * (next.x - current.x)
            if (abs(turn) < 1e-9) return false
            val direction = if (turn > 0.0) 1 else -1
            if (turnDirection == 0) {
                turnDirection = direction
            } else if (turnDirection != direction) {
                return false
            }
            // Shoelace sum, halved below; a square with corners at 0.1 and 0.9 has area 0.64,
            // which lies inside 0.18..0.95.
            signedArea += previous.x * current.y - current.x * previous.y
        }
        val area = abs(signedArea) / 2.0
        return area in MIN_QUAD_AREA..MAX_QUAD_AREA
    }

    companion object {
        /**
         * Times are in the caller's millisecond clock; lengths and areas are in the 0..1 frame
         * coordinates that validQuad enforces.
         */
        const val MIN_FRAME_INTERVAL_MS = 160L
        const val MAX_FRAME_GAP_MS = 350L
        const val STABLE_DURATION_MS = 900L
        const val FOCUS_SETTLE_MS = 300L
        const val MIN_STABLE_SAMPLES = 6
        const val MAX_CORNER_JITTER = 0.015
        const val MIN_EDGE_LENGTH = 0.12
        const val MIN_QUAD_AREA = 0.18
        const val MAX_QUAD_AREA = 0.95
        private const val FIXED_CORNER_COUNT = 4
    }
}
