package com.drameno.permispro.documentscanner

import com.drameno.permispro.documentscanner.AutoCapturePolicy.Point
import com.drameno.permispro.documentscanner.DocumentScanContinuity.Gate
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

internal class CaptureRulesTest {
  private fun quad(a: Double, b: Double = 1 - a) = listOf(Point(a, a), Point(b, a), Point(b, b), Point(a, b))
  private val page = quad(0.2)
  private val policy = AutoCapturePolicy().apply { onCameraStarted(1000) }

  private fun frame(t: Int, corners: List<Point>? = page, quality: Boolean? = true, focus: Boolean? = true) =
    policy.evaluate(1000L + t, corners, quality, focus).run { "$reason ${(stableProgress * 100).roundToInt()}" }

  /** Frames at these times give [reason] and these progress percents. */
  private fun expect(reason: String, vararg frames: Pair<Int, Int>, corners: (Int) -> List<Point> = { page }) =
    frames.forEach { (t, percent) -> assertEquals("$reason $percent", frame(t, corners(t))) }

  @Test
  fun stableRunSpacingGapAndDrift() {
    // Under 160 ms after the last counted frame is too soon; six samples 160 ms apart span 800 ms.
    expect("STABILIZING", 0 to 0, 160 to 18)
    expect("WAITING_FOR_FRAME", 319 to 33)
    expect("STABILIZING", 320 to 36, 480 to 53, 640 to 71, 800 to 89)
    expect("WAITING_FOR_FRAME", 900 to 100)
    expect("CAPTURE_READY", 960 to 100)
    policy.finishCapture(1)
    // A repeated time, a gap over 350 ms, corners 0.015 off the run's first frame restart it.
    // Four samples over 1050 ms are too few.
    expect("STABILIZING", 1000 to 0)
    expect("STALE_FRAME", 1000 to 0)
    val drift = { t: Int -> quad(if (t < 2021) 0.2 else if (t < 2181) 0.21 else 0.22) }
    expect(
      "STABILIZING", 1160 to 0, 1510 to 33, 1861 to 0, 2021 to 18, 2181 to 0, 2531 to 33, 2881 to 50,
      3231 to 67, 3581 to 83, corners = drift,
    )
    expect("CAPTURE_READY", 3931 to 100, corners = drift)
  }

  @Test
  fun faultsRestartTheRun() {
    // No quad, too small, too large, an edge under 0.12, concave.
    val bad = listOf(null, quad(0.3), quad(0.01), page.take(3) + Point(0.7, 0.8), quad(0.1).take(2) + Point(0.4, 0.4) + page[3])
    val faults = listOf(false to true, null to true, true to false, true to null).map { Triple(page, it.first, it.second) }
    val reasons = (faults + bad.map { Triple(it, true, true) }).mapIndexed { i, (corners, quality, focus) ->
      expect("STABILIZING", i * 1000 to 0)
      frame(i * 1000 + 160, corners, quality, focus).also { expect("STABILIZING", i * 1000 + 320 to 0) }
    }
    assertEquals(
      "QUALITY_REJECTED 0 QUALITY_UNKNOWN 0 FOCUS_UNSETTLED 0 FOCUS_UNSETTLED 0" + " QUAD_INVALID 0".repeat(5),
      reasons.joinToString(" "),
    )
  }

  @Test
  fun oneCaptureInFlightAndManualCapture() {
    frame(200, null, null, null)
    // Not before the start or the last frame; the frame checks don't apply.
    assertEquals(listOf(null, null, 1L), listOf(999L, 1199, 1200).map(policy::tryManualCapture))
    expect("CAPTURE_IN_FLIGHT", 300 to 0)
    assertNull(policy.tryManualCapture(1300))
    assertEquals(listOf(false, true, false), listOf(2L, 1L, 1L).map(policy::finishCapture))
    assertEquals(2L, policy.tryManualCapture(1300))
  }

  /** Its correlation with sig(1.0) is [c]. */
  private fun sig(c: Double) =
    DocumentScanContinuity.normalizeSignature(List(64) { c * (it % 8) + sqrt(1 - c * c) * (it / 8) })

  // "+" marks a frame that allows auto capture.
  private fun Gate.at(t: Int, signature: List<Double>? = sig(0.5), corners: List<Point>? = quad(0.22), empty: Boolean = false) =
    evaluate(1000L + t, corners, signature, empty).run { reason.name + if (autoAllowed) "+" else "" }

  @Test
  fun continuityLetsOnlyAnotherPageThrough() {
    val store = DocumentScanContinuity.apply { clear() }
    store.rememberSuccess("b", page, sig(1.0), 1000)
    // Three frames 160 ms apart; a same-page or stale frame restarts the count.
    val p = "DIFFERENT_PAGE_PENDING"
    assertEquals(
      "SAME_PAGE UNCERTAIN_PAGE GEOMETRY_CHANGED $p $p $p SAME_PAGE $p $p STALE_FRAME $p $p DIFFERENT_PAGE+ DIFFERENT_PAGE+",
      with(Gate(store.snapshot("b", 1000))) {
        listOf(
          at(0, sig(0.95)), at(10, sig(0.9)), at(30, corners = quad(0.25)), at(40), at(100), at(200),
          at(300, sig(0.95)), at(460), at(620), at(620), at(780), at(940), at(1100), at(1200, sig(1.0)),
        ).joinToString(" ")
      },
    )
    // 450 ms of empty scene; a frame with something in it or a late one restarts the wait.
    val cleared = Gate(store.snapshot("b", 1000))
    assertEquals(
      "PAGE_CLEARING SIGNATURE_UNKNOWN PAGE_CLEARING PAGE_CLEARING PAGE_CLEARING PAGE_CLEARED+ EXPIRED+",
      listOf(0 to true, 300 to false, 600 to true, 951 to true, 1300 to true, 1401 to true, 600_000 to false)
        .joinToString(" ") { (t, empty) -> cleared.at(t, null, null, empty) },
    )
    // Another batch key keeps the snapshot; ten minutes drop it.
    val keys = listOf("other" to 1000L, "b" to 600_999L, "b" to 601_000L, "b" to 1000L)
    assertEquals(listOf(false, true, false, false), keys.map { (key, t) -> store.snapshot(key, t) != null })
  }
}
