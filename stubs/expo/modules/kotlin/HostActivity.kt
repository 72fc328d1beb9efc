// Stand-in for the app's React Native host activity: it is the modules' current activity and hands
// the results of the screens they start to the AppContext.
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent

open class HostActivity : Activity() {
  val appContext by lazy { AppContext(applicationContext).also { it.currentActivity = this } }

  @Deprecated("Activity results reach the modules through the AppContext.")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (!appContext.onActivityResult(requestCode, resultCode, data)) {
      @Suppress("DEPRECATION")
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
