/*
 * Drives the document scanner from the host's call to scanAsync, through the scanner activity,
 * back to the settled future, under Robolectric with PageCamera shadowing android.hardware.Camera.
 * PageCamera records the camera whose preview last started, so tests can fire autofocus and feed
 * preview frames to it. It also counts takePicture calls and answers each one with a JPEG of the
 * synthetic page, laid out as a sensor mounted at 90 degrees gives it. scan sets the permission,
 * calls the module, builds the started activity and creates its surface. show then feeds frames
 * 200 ms apart, and ended hands the finished screen's result back to the host so the future
 * completes.
 */
package com.drameno.permispro.documentscanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import com.drameno.permispro.errorCode
import com.drameno.permispro.press
import com.drameno.permispro.settled
import com.drameno.permispro.startHost
import com.drameno.permispro.views
import expo.modules.kotlin.HostActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper

/** The camera stand-in: the shadow's preview frames, plus a real JPEG for takePicture. */
@Implements(Camera::class)
class PageCamera : ShadowCamera() {
  /**
   * The shadowed Camera, handed back to callbacks as their camera argument.
   */
  @RealObject lateinit var real: Camera

  @Implementation
  override fun startPreview() {
    super.startPreview()
    // Set on each startPreview, so it always names the camera of the latest screen that scan and
    // show drive.
    current = this
  }

  @Implementation
  override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
    // A companion field shared by all tests, so the @Before resets it.
    pictures++
    jpeg?.onPictureTaken(picture, real)
  }

  companion object {
    lateinit var current: PageCamera
    var pictures = 0
    /**
     * Built once and shared by every takePicture.
     */
    val picture: ByteArray by lazy {
      // Sensor pixel (x, y) is the upright 960x1280 page at row x, column 959 - y, so sensor (0,
      // 0) is the page's top right corner, and a clockwise quarter turn gives the page upright
      // again.
      ByteArrayOutputStream().also { grayBitmap(sensor(1280, 960), 1280, 960).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        .toByteArray()
    }

    /** Luma of pageLuma's upright page as the sensor, mounted at 90 degrees, gives it. */
    fun sensor(width: Int, height: Int) = pageLuma(height, width).let { upright ->
      ByteArray(width * height) { upright[(it % width) * height + height - 1 - it / width] }
    }

    /** An NV21 preview frame of the page, or of the bare table. */
    fun frame(page: Boolean) = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }.also { nv21 ->
      if (page) sensor(640, 480).copyInto(nv21) else nv21.fill(50, 0, 640 * 480)
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageCamera::class])
class DocumentScannerScreenTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val host: HostActivity = startHost()
  /**
   * frame(true) puts the 640x480 page luma in the NV21 Y plane with neutral 128 chroma;
   * frame(false) is a flat 50 luma, the bare table.
   */
  private val page = PageCamera.frame(true)
  private val table = PageCamera.frame(false)
  private lateinit var request: Intent

  @Before
  fun camera() {
    // Back camera 0 mounted at 90 degrees, matching how sensor() lays out the page.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    PageCamera.pictures = 0
  }

  private fun scan(maxPages: Int, batchKey: String, grant: Boolean = true, lang: String = "fr"): Pair<CompletableFuture<Any?>, Activity> {
    // Set before the call, so the screen sees it at setup.
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    // The future comes back unfinished: the function suspends in the launcher until ended routes
    // the screen's result.
    val call = host.appContext.callAsync("PermisProDocumentScanner", "scanAsync", maxPages, lang, batchKey)
    // Kept for ended, whose receiveResult pairs the result with this intent.
    request = shadowOf(host).nextStartedActivityForResult.intent
    val screen = Robolectric.buildActivity(DocumentScannerActivity::class.java, request).setup().get()
    if (grant) {
      // Creating the surface starts the preview, which sets PageCamera.current for the next line.
      val holder = shadowOf(screen.views<SurfaceView>().single()).fakeSurfaceHolder
      holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
      PageCamera.current.invokeAutoFocusCallback(true, PageCamera.current.real)
    }
    return call to screen
  }

  /** Runs what the analysis thread and the main thread have been handed. */
  private fun settle() = repeat(3) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }

  private fun show(frame: ByteArray, count: Int) = repeat(count) {
    // 200 ms of main-thread time pass before each frame, so six frames span 1.2 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    PageCamera.current.invokePreviewCallback(frame)
    // Settling after each frame lets the analysis result reach the main thread before the next
    // frame arrives.
    settle()
  }

  private fun ended(call: CompletableFuture<Any?>, screen: Activity): CompletableFuture<Any?> {
    assertTrue(screen.isFinishing)
    // The host passes this to its AppContext, which resumes the launcher and completes the future.
    shadowOf(host).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    return call
  }

  @Test
  fun autoCapturesEachPageOnceAcrossTheBatch() {
    val (call, screen) = scan(2, "batch-auto")
    show(page, 6)
    assertEquals(1, PageCamera.pictures)
    // The captured page stays in view: no second capture until it has left.
    show(page, 10)
    assertEquals(1, PageCamera.pictures)
    // Four table frames clear the page from view, and the next six give the second capture, which
    // fills maxPages 2 and ends the screen on its own.
    show(table, 4)
    show(page, 6)
    assertEquals(2, PageCamera.pictures)
    @Suppress("UNCHECKED_CAST")
    val result = ended(call, screen).settled() as Map<String, Any?>
    assertEquals("success", result["status"])
    val images = result["images"] as List<*>
    assertEquals(2, images.size)
    images.forEach {
      val bitmap = BitmapFactory.decodeFile(Uri.parse(it as String).path)
      // The page of the 960x1280 upright picture: 0.65 of its width, 0.7 of its height.
      assertTrue("${bitmap.width}x${bitmap.height}", abs(bitmap.width - 624) < 30 && abs(bitmap.height - 896) < 30)
    }

    // A new scan of the same batch does not take the same page again.
    val (next, nextScreen) = scan(1, "batch-auto")
    // Same batchKey: ten frames of the page already taken leave the count at 2.
    show(page, 10)
    assertEquals(2, PageCamera.pictures)
    // The French label, from lang "fr".
    nextScreen.press("Fermer")
    assertEquals(mapOf("status" to "cancelled", "images" to emptyList<String>()), ended(next, nextScreen).settled())
  }

  @Test
  fun shutterCapturesAndFinishReturnsEarly() {
    val (call, screen) = scan(3, "batch-manual")
    // No frame has been shown, yet the shutter still captures.
    screen.press("Capturer")
    settle()
    // One page of three: the screen stays open.
    assertFalse(screen.isFinishing)
    screen.press("Terminer")
    @Suppress("UNCHECKED_CAST")
    val images = (ended(call, screen).settled() as Map<String, Any?>)["images"] as List<*>
    assertEquals(1, images.size)
  }

  @Test
  fun refusedPermissionRejects() {
    val (call, screen) = scan(1, "batch-denied", grant = false, lang = "ar")
    // Arabic labels, laid out right to left.
    assertTrue(screen.views<Button>().any { it.text == "إغلاق" && it.layoutDirection == View.LAYOUT_DIRECTION_RTL })
    val request = shadowOf(screen).lastRequestedPermission
    // -1 is PackageManager.PERMISSION_DENIED.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
    assertEquals("camera_permission_denied", ended(call, screen).errorCode())
  }
}
