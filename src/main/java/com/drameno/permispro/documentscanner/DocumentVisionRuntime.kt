/*
 * Initializes OpenCV's native code once per process and caches a success, while a failed load
 * stays unset and is retried on the next call.
 */
package com.drameno.permispro.documentscanner

import org.opencv.android.OpenCVLoader

internal object DocumentVisionRuntime {
  @Volatile
  private var loaded = false

  @Synchronized
  fun ensureLoaded(): Boolean {
    if (loaded) return true

    // Linkage and runtime errors count as a failed load instead of crashing the caller.
    loaded = try {
      OpenCVLoader.initLocal()
    } catch (_: LinkageError) {
      false
    } catch (_: RuntimeException) {
      false
    }

    return loaded
  }
}
