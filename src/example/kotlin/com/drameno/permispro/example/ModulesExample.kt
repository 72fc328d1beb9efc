package com.drameno.permispro.example

import android.Manifest
import android.hardware.Camera
import com.drameno.permispro.documentscanner.DocumentScannerActivity
import com.drameno.permispro.press
import com.drameno.permispro.startHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * The start: under Robolectric, this does the Expo host's part and no more. It takes the app's
 * context and a host activity, has the stand-in load the modules from expo-module.config.json and
 * calls one function of each module, printing each result. Run it with `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class ModulesExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val host = startHost()

    val available = host.appContext.callAsync("PermisProDeviceCredential", "isAvailableAsync")
    println("PermisProDeviceCredential.isAvailableAsync() -> ${available.join()}")
    val canInstall = host.appContext.callAsync("PermisProAppInstaller", "canInstallPackagesAsync")
    println("PermisProAppInstaller.canInstallPackagesAsync() -> ${canInstall.join()}")

    // The scanner screen asks for the camera: the user allows it, and Robolectric's camera stands in
    // for the device's back camera.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    val scan = host.appContext.callAsync("PermisProDocumentScanner", "scanAsync", 3, "fr", "example-batch")
    val request = shadowOf(host).nextStartedActivityForResult.intent
    val screen = Robolectric.buildActivity(DocumentScannerActivity::class.java, request).setup().get()
    // The user closes the screen; the system hands its result back to the host.
    screen.press("Fermer")
    shadowOf(host).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    println("PermisProDocumentScanner.scanAsync(3, \"fr\", \"example-batch\") -> ${scan.join()}")
  }
}
