/*
 * Keeps one process-wide snapshot of the last successful capture and uses it to hold back auto
 * capture until the camera shows a different page. The snapshot holds the batch key, page corners,
 * a normalized 64-value signature and the capture time. rememberSuccess stores the snapshot, and
 * snapshot hands back a copy for the matching batch. A Gate is built from that copy and fed frames
 * in increasing time order through evaluate. It unlocks once the scene has stayed empty long
 * enough, or after three spaced frames whose signature correlates weakly with the baseline while
 * the corners stay nearly in place. After that it keeps allowing non-stale frames until reset.
 */
package com.drameno.permispro.documentscanner

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

internal object DocumentScanContinuity {
  /**
   * 10 × 60,000 = 600,000 ms; a snapshot this old is dropped by snapshot, and the gate answers
   * EXPIRED.
   */
  const val LIFETIME_MS: Long = 10 * 60_000L
  const val EMPTY_DURATION_MS: Long = 450L
  const val MAX_FRAME_GAP_MS: Long = 350L
  const val MIN_FRAME_INTERVAL_MS: Long = 160L
  /**
   * Counted frames must be at least MIN_FRAME_INTERVAL_MS apart, so the third counted frame comes
   * at least 2 × 160 = 320 ms after the first.
   */
  const val DIFFERENT_FRAME_COUNT = 3
  const val SIGNATURE_LENGTH = 64
  /**
   * Correlation at or above 0.94 means the same page, above 0.80 means uncertain, and 0.80 or
   * below counts toward a different page.
   */
  const val SAME_CORRELATION = 0.94
  const val DIFFERENT_CORRELATION = 0.80
  /**
   * Measured in normalized 0..1 frame units, so each corner may move at most 4% of the frame.
   */
  const val MAX_COMPARABLE_CORNER_MOVEMENT = 0.04

  data class Snapshot(
    val batchKey: String,
    val corners: List<AutoCapturePolicy.Point>?,
    val signature: List<Double>?,
    val capturedAtMs: Long
  )

  enum class Reason {
    FIRST_PAGE,
    EXPIRED,
    STALE_FRAME,
    PAGE_CLEARING,
    PAGE_CLEARED,
    SIGNATURE_UNKNOWN,
    SAME_PAGE,
    UNCERTAIN_PAGE,
    GEOMETRY_CHANGED,
    DIFFERENT_PAGE_PENDING,
    DIFFERENT_PAGE
  }

  data class Decision(val autoAllowed: Boolean, val reason: Reason)

  private var lastSuccessful: Snapshot? = null

  @Synchronized
  fun rememberSuccess(
    batchKey: String,
    corners: List<AutoCapturePolicy.Point>?,
    signature: List<Double>?,
    nowMs: Long
  ): Boolean {
    require(batchKey.isNotBlank() && batchKey.length <= 200 && nowMs >= 0)
    // Invalid corners or signature are stored as null instead of rejecting the capture; the return
    // value reports whether both were usable. toList copies, so later changes to the caller's
    // lists do not reach the stored snapshot.
    val safeCorners = corners?.takeIf(::validCorners)?.toList()
    val safeSignature = signature?.takeIf(::validSignature)?.toList()
    lastSuccessful = Snapshot(batchKey, safeCorners, safeSignature, nowMs)
    return safeCorners != null && safeSignature != null
  }

  @Synchronized fun snapshot(batchKey: String, nowMs: Long): Snapshot? {
    require(batchKey.isNotBlank() && batchKey.length <= 200 && nowMs >= 0)
    val value = lastSuccessful ?: return null
    // A snapshot that is expired, or dated after nowMs, is cleared for every batch key, not only
    // the caller's.
    if (nowMs < value.capturedAtMs || nowMs - value.capturedAtMs >= LIFETIME_MS) {
      lastSuccessful = null
      return null
    }
    // A different batch key returns null but leaves the stored snapshot in place.
    return if (batchKey == value.batchKey) copySnapshot(value) else null
  }

  @Synchronized fun clear() {
    lastSuccessful = null
  }

  // Centers the raw signature on zero and scales it to unit length.
  fun normalizeSignature(raw64: List<Double>?): List<Double>? {
    // A flat input such as 64 copies of 5.0 centers to all zeros, so its norm is 0 and the result
    // is null.
    if (raw64 == null || raw64.size != SIGNATURE_LENGTH || raw64.any { !it.isFinite() }) return null
    val mean = raw64.average()
    val centered = raw64.map { it - mean }
    val norm = sqrt(centered.sumOf { it * it })
    if (!mean.isFinite() || !norm.isFinite() || norm <= 1e-9) return null
    return centered.map { it / norm }
  }

  // A valid signature is already normalized: zero mean and unit length.
  private fun validSignature(signature: List<Double>): Boolean {
    // The tolerances let the output of normalizeSignature pass despite floating-point rounding.
    if (
      signature.size != SIGNATURE_LENGTH ||
        signature.any { !it.isFinite() } ||
        abs(signature.average()) > 1e-6
    ) {
      return false
    }
    return abs(signature.sumOf { it * it } - 1.0) <= 1e-5
  }

  // Accepts four normalized points forming a convex quadrilateral with a minimal area.
  private fun validCorners(corners: List<AutoCapturePolicy.Point>): Boolean {
    if (corners.size != 4 ||
      corners.any {
        !it.x.isFinite() || !it.y.isFinite() || it.x !in 0.0..1.0 || it.y !in 0.0..1.0
      }
    ) return false
    // turn is the cross product of consecutive edges, and all four must share a sign, so collinear
    // or reflex corners fail. signedArea is the shoelace sum: a square of side 0.2 gives 0.04 and
    // passes, while one of side 0.05 gives 0.0025 and fails.
    var signedArea = 0.0
    var orientation = 0
    for (index in corners.indices) {
      val a = corners[index]
      val b = corners[(index + 1) % 4]
      val c = corners[(index + 2) % 4]
      val turn = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
      if (abs(turn) < 1e-9) return false
      val currentOrientation = if (turn > 0.0) 1 else -1
      if (orientation != 0 && currentOrientation != orientation) return false
      orientation = currentOrientation
      signedArea += a.x * b.y - b.x * a.y
    }
    val area = abs(signedArea) / 2.0
    return area >= 0.01
  }

  private fun copySnapshot(value: Snapshot): Snapshot = value.copy(
    corners = value.corners?.toList(),
    signature = value.signature?.toList()
  )

  // Decides whether auto capture may fire again after a previous page was captured.
  class Gate(previous: Snapshot?) {
    // The baseline is copied once and fixed for the gate's life; null means there is no earlier
    // page, so every frame is allowed.
    private val baseline = previous?.let(DocumentScanContinuity::copySnapshot)
    private var differentFrames = 0
    private var lastAcceptedAtMs: Long? = null
    private var emptySinceMs: Long? = null
    private var lastObservedAtMs: Long? = null
    private var unlocked = false

    @Synchronized fun evaluate(
      nowMs: Long,
      corners: List<AutoCapturePolicy.Point>?,
      signature: List<Double>?,
      sceneEmpty: Boolean
    ): Decision {
      if (nowMs < 0) return Decision(false, Reason.STALE_FRAME)
      val base = baseline ?: return Decision(true, Reason.FIRST_PAGE)
      if (base.capturedAtMs < 0 || nowMs < base.capturedAtMs) {
        resetEvidence(); return Decision(false, Reason.STALE_FRAME)
      }
      val previousObservation = lastObservedAtMs
      // Timestamps must rise strictly. A repeated or older frame wipes the evidence but keeps
      // lastObservedAtMs.
      if (previousObservation != null && nowMs <= previousObservation) {
        resetEvidence(); return Decision(false, Reason.STALE_FRAME)
      }
      lastObservedAtMs = nowMs
      // Expiry is checked before the unlocked flag, and any later frame still returns a decision
      // without touching counters.
      if (nowMs - base.capturedAtMs >= LIFETIME_MS) return Decision(true, Reason.EXPIRED)
      if (unlocked) return Decision(true, Reason.DIFFERENT_PAGE)
      // A gap over 350 ms wipes partial evidence; frames at 1000 and 1400 ms reset the counters
      // and any empty run.
      if (previousObservation != null && nowMs - previousObservation > MAX_FRAME_GAP_MS) resetEvidence()
      // The scene counts as empty only when it is flagged empty and no corners were found. An
      // empty run starting at 2000 ms, with frames no more than 350 ms apart, unlocks at 2450 ms.
      if (sceneEmpty && corners == null) {
        differentFrames = 0
        if (emptySinceMs == null) emptySinceMs = nowMs
        val emptySince = emptySinceMs!!
        if (nowMs - emptySince >= EMPTY_DURATION_MS) {
          unlocked = true; return Decision(true, Reason.PAGE_CLEARED)
        }
        return Decision(false, Reason.PAGE_CLEARING)
      }
      emptySinceMs = null
      val oldSignature = base.signature
      if (
        oldSignature == null ||
          !validSignature(oldSignature) ||
          signature == null ||
          !validSignature(signature)
      ) {
        differentFrames = 0; return Decision(false, Reason.SIGNATURE_UNKNOWN)
      }
      // The dot product of two zero-mean unit vectors is their correlation; the clamp absorbs
      // rounding just past ±1.
      val correlation = oldSignature.indices.sumOf { oldSignature[it] * signature[it] }.coerceIn(-1.0, 1.0)
      if (correlation >= SAME_CORRELATION) {
        differentFrames = 0; return Decision(false, Reason.SAME_PAGE)
      }
      if (correlation > DIFFERENT_CORRELATION) {
        differentFrames = 0; return Decision(false, Reason.UNCERTAIN_PAGE)
      }
      // Any corner, matched by index, moving more than 0.04 from the baseline resets the counter,
      // so a different page must sit where the last one was.
      val oldCorners = base.corners
      if (oldCorners == null ||
        !validCorners(oldCorners) ||
        corners == null ||
        !validCorners(corners) ||
        corners.indices.any {
          hypot(corners[it].x - oldCorners[it].x, corners[it].y - oldCorners[it].y) > MAX_COMPARABLE_CORNER_MOVEMENT
        }
      ) {
        differentFrames = 0; return Decision(false, Reason.GEOMETRY_CHANGED)
      }
      // A frame too soon after the last counted one is not counted but keeps the count. With
      // counts at 1000 and 1160 ms, a frame at 1100 is pending and 1320 unlocks.
      if (lastAcceptedAtMs != null && nowMs - lastAcceptedAtMs!! < MIN_FRAME_INTERVAL_MS) {
        return Decision(false, Reason.DIFFERENT_PAGE_PENDING)
      }
      lastAcceptedAtMs = nowMs
      differentFrames += 1
      if (differentFrames >= DIFFERENT_FRAME_COUNT) {
        unlocked = true; return Decision(true, Reason.DIFFERENT_PAGE)
      }
      return Decision(false, Reason.DIFFERENT_PAGE_PENDING)
    }

    // Unlike resetEvidence, this also forgets the last observation time and the unlock.
    @Synchronized fun reset() {
      resetEvidence()
      lastObservedAtMs = null
      unlocked = false
    }

    private fun resetEvidence() {
      differentFrames = 0
      lastAcceptedAtMs = null
      emptySinceMs = null
    }
  }
}
