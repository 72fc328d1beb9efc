// Stand-in for OpenCV's Android loader, whose library holds only Android natives: initLocal loads
// the native library of org.openpnp:opencv (Linux x86_64 and ARMv8) that serves the same org.opencv API.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
  @JvmStatic
  fun initLocal(): Boolean {
    OpenCV.loadLocally()
    return true
  }
}
