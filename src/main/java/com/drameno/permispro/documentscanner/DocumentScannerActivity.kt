/*
 * Runs a full-screen camera screen that collects up to maxPages document photos and returns their
 * file URIs in the "images" extra, or an "error" code. onCreate reads the extras, builds the views
 * and asks for the camera if needed, and onStart opens the back camera. The preview starts only
 * once both the camera and the surface exist, whichever comes last. Each accepted frame goes to
 * the worker thread for corner detection, and its result comes back to the main thread, where the
 * gate and the policy may trigger takePicture. The JPEG is saved on the worker, and onCaptured
 * then records the page and either finishes or waits for the next one. The screen's fields are
 * read and written on the main thread, and the worker gets only local copies of the frame size and
 * rotation.
 */
package com.drameno.permispro.documentscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.roundToInt

/**
 * The scanner screen that DocumentScannerContract launches. Preview frames from the back camera
 * are analysed off the main thread; AutoCapturePolicy fires a capture once the page is stable and
 * the continuity Gate keeps the last captured page of the batch from being taken again. Each
 * picture is cropped to the page and saved as a JPEG in the cache dir.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: CameraX is not available to this module.
class DocumentScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
  /**
   * Each capture token it hands out is returned through finishCapture on every path: a saved or
   * failed picture, a capture the gate blocks, a missing camera, or a camera release.
   */
  private val policy = AutoCapturePolicy()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * URI strings of the saved pages in capture order; the size drives the page counter, the finish
   * button and the end of the batch.
   */
  private val images = ArrayList<String>()
  /**
   * A single Runnable instance, so releaseCamera can remove a pending retry with removeCallbacks.
   */
  private val focusRetry = Runnable { focus() }
  private lateinit var worker: HandlerThread
  private lateinit var workHandler: Handler
  /**
   * Rebuilt after every saved page so that it compares frames against the page just remembered.
   */
  private lateinit var gate: DocumentScanContinuity.Gate
  private lateinit var labels: Map<String, String>
  private lateinit var preview: SurfaceView
  private lateinit var hint: TextView
  private lateinit var progress: ProgressBar
  private lateinit var flashButton: Button
  private lateinit var finishButton: Button
  private var maxPages = 1
  /**
   * Blank means no continuity: newGate passes a null snapshot and onCaptured remembers nothing.
   */
  private var batchKey = ""
  private var camera: Camera? = null
  private var previewWidth = 0
  private var previewHeight = 0
  private var rotation = 0
  private var surfaceReady = false
  /**
   * Null while autofocus runs or after release; otherwise the last autofocus result. It is true at
   * once when the camera has no auto focus mode.
   */
  private var focusSettled: Boolean? = null
  private var torchOn = false
  /**
   * Keeps at most one frame on the worker; frames are dropped until onDetection clears it.
   */
  private var analysing = false
  /**
   * Non-null from the shutter until onCaptured; while set, frames, detection results and the
   * shutter are ignored.
   */
  private var captureToken: Long? = null
  /**
   * Kept so the corners and fingerprint of the frame before the shutter can be remembered with the
   * saved page.
   */
  private var lastDetection: DocumentCornerDetection? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra gives 1, 0 becomes 1 and 20 becomes 12.
    maxPages = intent.getIntExtra("maxPages", 1).coerceIn(1, 12)
    batchKey = intent.getStringExtra("batchKey").orEmpty()
    // Any other value, including a missing one, gives French.
    val arabic = intent.getStringExtra("language") == "ar"
    labels = if (arabic) ARABIC else FRENCH
    gate = newGate()
    worker = HandlerThread("document-scanner").apply { start() }
    workHandler = Handler(worker.looper)
    // buildViews assigns the lateinit views that updateControls reads, so it has to run first.
    setContentView(buildViews(if (arabic) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR))
    updateControls()
    // Without the permission, onRequestPermissionsResult opens the camera or fails the screen;
    // with it, onStart opens the camera.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
    }
  }

  override fun onStart() {
    super.onStart()
    // Right after a permission request this check fails, and the camera opens from the permission
    // result instead.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
  }

  override fun onStop() {
    // The camera is freed while the screen is hidden and reopened by onStart.
    releaseCamera()
    super.onStop()
  }

  override fun onDestroy() {
    // quitSafely lets posted work finish; any result it posts back is dropped by the camera and
    // isFinishing checks.
    worker.quitSafely()
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode != CAMERA_REQUEST) return
    // An empty result, such as an interrupted request, counts as a denial.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera() else fail("camera_permission_denied")
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    // startPreview checks both the surface and the camera, so the later of this call and
    // openCamera starts the preview.
    surfaceReady = true
    startPreview()
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    surfaceReady = false
    // The policy restarts its stable run once the preview comes back.
    camera?.stopPreview()
    policy.onCameraStopped()
  }

  private fun openCamera() {
    // Guards against a second open, for example from onStart and then the permission result.
    if (camera != null || isFinishing) return
    val info = Camera.CameraInfo()
    val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
      Camera.getCameraInfo(it, info)
      info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
    } ?: return fail("camera_unavailable")
    val opened = try {
      Camera.open(id)
    } catch (_: RuntimeException) {
      return fail("camera_unavailable")
    }
    // Clockwise turn from the sensor to the screen, for the frames, the preview and the picture.
    val displayDegrees = when (windowManager.defaultDisplay.rotation) {
      Surface.ROTATION_90 -> 90
      Surface.ROTATION_180 -> 180
      Surface.ROTATION_270 -> 270
      else -> 0
    }
    // With a sensor orientation of 90: display 0 gives 90, display 90 gives (90 - 90 + 360) % 360
    // = 0, and display 270 gives (90 - 270 + 360) % 360 = 180.
    rotation = (info.orientation - displayDegrees + 360) % 360
    camera = opened
    val parameters = opened.parameters
    // Read once per open; every frame is analysed with this size.
    previewWidth = parameters.previewSize.width
    previewHeight = parameters.previewSize.height
    // A null list of flash modes also hides the torch button.
    flashButton.visibility =
      if (parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) View.VISIBLE else View.GONE
    opened.setDisplayOrientation(rotation)
    startPreview()
  }

  private fun startPreview() {
    val opened = camera ?: return
    if (!surfaceReady) return
    try {
      opened.setPreviewDisplay(preview.holder)
      opened.setPreviewCallback(this)
      opened.startPreview()
    } catch (_: Exception) {
      return fail("camera_unavailable")
    }
    // Starts the policy's clock; frame and manual capture timing counts from here.
    policy.onCameraStarted(SystemClock.elapsedRealtime())
    focus()
  }

  private fun focus() {
    val opened = camera ?: return
    // Null focus modes also count as no auto focus, and capture is then not held back for focus.
    if (opened.parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) != true) {
      focusSettled = true
      return
    }
    focusSettled = null
    opened.autoFocus { success, _ ->
      focusSettled = success
      // A failed focus retries after FOCUS_RETRY_MS; a success stays until startPreview focuses
      // again.
      if (!success) mainHandler.postDelayed(focusRetry, FOCUS_RETRY_MS)
    }
  }

  private fun releaseCamera() {
    val opened = camera ?: return
    // Cleared first so that late frame results and the takePicture callback see no camera.
    camera = null
    // Returns the token of a capture in flight so the policy does not stay blocked.
    captureToken?.let(policy::finishCapture)
    captureToken = null
    policy.onCameraStopped()
    mainHandler.removeCallbacks(focusRetry)
    // The callback is removed before stopping, so no frame reaches a released camera.
    opened.setPreviewCallback(null)
    opened.stopPreview()
    opened.release()
    // Releasing the camera turns the torch off, so the flag and the button are reset to match.
    torchOn = false
    focusSettled = null
    updateControls()
  }

  override fun onPreviewFrame(data: ByteArray?, source: Camera) {
    if (data == null || analysing || captureToken != null || camera == null) return
    analysing = true
    // Timed when the frame arrives, not after analysis, so the policy's spacing and gaps reflect
    // frame times.
    val at = SystemClock.elapsedRealtime()
    // Copied to locals so the worker uses fixed values even if the camera is reopened meanwhile.
    val width = previewWidth
    val height = previewHeight
    val turn = rotation
    workHandler.post {
      // NV21: the luma plane comes first, one byte a pixel.
      val detection = DocumentCornerDetector.detectLuma(ByteBuffer.wrap(data), width, height, width, 1, turn)
      mainHandler.post { onDetection(at, detection) }
    }
  }

  private fun onDetection(at: Long, detection: DocumentCornerDetection) {
    // Cleared before any early return so the next frame can be analysed even when this result is
    // discarded.
    analysing = false
    if (camera == null || captureToken != null || isFinishing) return
    lastDetection = detection
    val corners = detection.quad?.points()
    // The gate sees every frame, including frames the policy will not capture, so its own timing
    // keeps advancing.
    val allowed = gate.evaluate(at, corners, detection.pageFingerprint, detection.sceneEmptyEvidence).autoAllowed
    val decision = policy.evaluate(at, corners, detection.autoCaptureReady, focusSettled)
    // A stableProgress of 0.53 shows 53; a frame that the gate blocks shows 0.
    progress.progress = if (allowed) (decision.stableProgress * 100).roundToInt() else 0
    val token = decision.captureToken
    if (decision.shouldCapture && token != null) {
      if (allowed) return capture(token)
      // The last captured page is still in view: no auto capture.
      policy.finishCapture(token)
    }
    // The first matching case wins; for example, a too-dark frame without corners shows "dark",
    // not "place".
    showHint(
      when {
        detection.status == "too_dark" -> "dark"
        detection.status == "vision_unavailable" -> "unavailable"
        corners == null -> "place"
        !allowed -> "next"
        !detection.autoCaptureReady -> "closer"
        focusSettled != true -> "focus"
        else -> "still"
      },
    )
  }

  private fun capture(token: Long) {
    // With no camera the token goes straight back and nothing is taken.
    val opened = camera ?: run {
      policy.finishCapture(token)
      return
    }
    // Set before takePicture so that frames and results arriving during the capture are ignored.
    captureToken = token
    val turn = rotation
    // The detection from before the shutter is kept for rememberSuccess.
    val detection = lastDetection
    showHint("capturing")
    try {
      opened.takePicture(null, null) { jpeg, _ ->
        // takePicture stops the preview; frames are ignored until this capture ends.
        camera?.startPreview()
        val file = File(cacheDir, "document-scan-${UUID.randomUUID()}.jpg")
        workHandler.post {
          // A null JPEG, or any exception while decoding, turning or processing, leaves saved
          // false, and onCaptured fails the screen.
          val saved = jpeg != null && try {
            save(jpeg, turn, file)
            true
          } catch (_: Exception) {
            false
          }
          mainHandler.post { onCaptured(token, file, saved, detection) }
        }
      }
    } catch (_: RuntimeException) {
      // A throwing takePicture is handled at once as a failed capture.
      onCaptured(token, null, false, null)
    }
  }

  private fun save(jpeg: ByteArray, turn: Int, file: File) {
    // A failed decode throws here and is caught by the caller's catch.
    val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: error("document_image_decode_failed")
    // Applies the same clockwise turn as the preview; a 1600×1200 picture with a turn of 90
    // becomes 1200×1600.
    val upright = if (turn == 0) {
      decoded
    } else {
      Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(turn.toFloat()) }, true)
        .also { decoded.recycle() }
    }
    try {
      DocumentImageProcessor.process(upright, file)
    } finally {
      upright.recycle()
    }
  }

  private fun onCaptured(token: Long, file: File?, saved: Boolean, detection: DocumentCornerDetection?) {
    // The token is returned first; captureToken is cleared only if it still holds this token,
    // since releaseCamera may already have cleared it.
    policy.finishCapture(token)
    if (captureToken == token) captureToken = null
    // A finishing screen has already set its result, so the page is not added.
    if (isFinishing) return
    if (!saved || file == null) return fail("document_capture_failed")
    images += Uri.fromFile(file).toString()
    if (batchKey.isNotBlank()) {
      DocumentScanContinuity.rememberSuccess(
        batchKey,
        detection?.quad?.points(),
        detection?.pageFingerprint,
        SystemClock.elapsedRealtime(),
      )
    }
    // Created after rememberSuccess so its snapshot includes this page.
    gate = newGate()
    // With maxPages 3, the third saved page returns the result without a tap on the finish button.
    if (images.size >= maxPages) return finishWithImages()
    // Enables the finish button and resets the hint with the new count.
    updateControls()
  }

  private fun newGate() = DocumentScanContinuity.Gate(
    batchKey.takeIf { it.isNotBlank() }?.let { DocumentScanContinuity.snapshot(it, SystemClock.elapsedRealtime()) },
  )

  private fun toggleTorch() {
    val opened = camera ?: return
    torchOn = !torchOn
    // Reads the parameters, changes only the flash mode and sets them back.
    opened.parameters = opened.parameters.apply {
      flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
    }
    updateControls()
  }

  private fun shutter() {
    if (camera == null || captureToken != null) return
    // A null from the policy means no capture now, and nothing happens.
    policy.tryManualCapture(SystemClock.elapsedRealtime())?.let(::capture)
  }

  private fun finishWithImages() {
    setResult(RESULT_OK, Intent().putStringArrayListExtra("images", ArrayList(images)))
    finish()
  }

  private fun fail(code: String) {
    // The close button instead returns RESULT_CANCELED with no data.
    setResult(RESULT_FIRST_USER, Intent().putExtra("error", code))
    finish()
  }

  /** The hint for [key], with the page count under it. */
  private fun showHint(key: String) {
    // With two pages saved out of three, the French line reads "Pages : 2 / 3".
    hint.text = labels.getValue(key) + "\n" + labels.getValue("page").format(images.size, maxPages)
  }

  private fun updateControls() {
    flashButton.text = labels.getValue(if (torchOn) "flashOn" else "flashOff")
    flashButton.setBackgroundColor(if (torchOn) TORCH_ON else CONTROL_BACKGROUND)
    flashButton.setTextColor(if (torchOn) Color.BLACK else Color.WHITE)
    finishButton.isEnabled = images.isNotEmpty()
    finishButton.alpha = if (images.isNotEmpty()) 1f else 0.4f
    // Every control refresh also resets the hint to "place".
    showHint("place")
  }

  private fun buildViews(direction: Int): View {
    fun button(label: String, art: Int, action: () -> Unit) = Button(this).apply {
      text = labels.getValue(label)
      setTextColor(Color.WHITE)
      setBackgroundColor(CONTROL_BACKGROUND)
      setCompoundDrawablesWithIntrinsicBounds(0, art, 0, 0)
      setOnClickListener { action() }
    }
    preview = SurfaceView(this).apply {
      holder.addCallback(this@DocumentScannerActivity)
    }
    flashButton = button("flashOff", R.drawable.scanner_flash, ::toggleTorch)
    finishButton = button("finish", R.drawable.scanner_capture, ::finishWithImages)
    hint = TextView(this).apply {
      setTextColor(Color.WHITE)
      setBackgroundColor(CONTROL_BACKGROUND)
      gravity = Gravity.CENTER
      textSize = 16f
      setPadding(24, 16, 24, 16)
    }
    progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    val topBar = LinearLayout(this).apply {
      addView(button("close", R.drawable.scanner_close) { setResult(RESULT_CANCELED); finish() })
      // A zero-width spacer with weight 1 pushes the flash button to the far end; RTL mirrors the
      // order.
      addView(View(this@DocumentScannerActivity), LinearLayout.LayoutParams(0, 0, 1f))
      addView(flashButton)
    }
    val bottomBar = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(hint, MATCH_PARENT, WRAP_CONTENT)
      addView(progress, MATCH_PARENT, WRAP_CONTENT)
      addView(
        LinearLayout(this@DocumentScannerActivity).apply {
          gravity = Gravity.CENTER
          addView(finishButton)
          addView(button("shutter", R.drawable.scanner_shutter, ::shutter))
        },
        MATCH_PARENT,
        WRAP_CONTENT,
      )
    }
    return FrameLayout(this).apply {
      layoutDirection = direction
      setBackgroundColor(Color.BLACK)
      addView(preview, MATCH_PARENT, MATCH_PARENT)
      addView(topBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
      addView(bottomBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }
  }

  private companion object {
    /**
     * Matched in onRequestPermissionsResult to pick out the camera request.
     */
    const val CAMERA_REQUEST = 0x5343
    const val FOCUS_RETRY_MS = 1_000L
    val CONTROL_BACKGROUND = Color.argb(0x99, 0, 0, 0)
    val TORCH_ON = Color.rgb(0xFF, 0xC1, 0x07)

    /**
     * Both maps need the same keys, because getValue throws on a missing one.
     */
    val FRENCH = mapOf(
      "place" to "Placez le document dans le cadre",
      "dark" to "Trop sombre : ajoutez de la lumière",
      "closer" to "Rapprochez-vous du document",
      "focus" to "Mise au point…",
      "still" to "Ne bougez plus…",
      "capturing" to "Capture…",
      "next" to "Retirez cette page ou passez à la suivante",
      "unavailable" to "Détection indisponible : utilisez le déclencheur",
      "page" to "Pages : %d / %d",
      "close" to "Fermer",
      "flashOff" to "Flash : non",
      "flashOn" to "Flash : oui",
      "shutter" to "Capturer",
      "finish" to "Terminer",
    )

    val ARABIC = mapOf(
      "place" to "ضع المستند داخل الإطار",
      "dark" to "الإضاءة ضعيفة جدًا: أضف المزيد من الضوء",
      "closer" to "اقترب من المستند",
      "focus" to "جارٍ ضبط التركيز…",
      "still" to "ثبّت الهاتف…",
      "capturing" to "جارٍ الالتقاط…",
      "next" to "أبعد هذه الصفحة أو انتقل إلى الصفحة التالية",
      "unavailable" to "الكشف غير متاح: استخدم زر الالتقاط",
      "page" to "الصفحات: %d / %d",
      "close" to "إغلاق",
      "flashOff" to "الفلاش: مطفأ",
      "flashOn" to "الفلاش: مشغّل",
      "shutter" to "التقاط",
      "finish" to "إنهاء",
    )
  }
}
