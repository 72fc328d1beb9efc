// Stand-in for the Expo runtime's activity result launcher: launch starts the contract's intent
// from the current activity and suspends until the AppContext routes that activity's result back.
package expo.modules.kotlin.activityresult

import android.content.Intent
import expo.modules.kotlin.AppContext
import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
  private val requestCode: Int,
) {
  private var pending: Pair<I, Continuation<O>>? = null

  suspend fun launch(input: I): O {
    val activity = checkNotNull(appContext.currentActivity) { "No current activity" }
    val intent = contract.createIntent(activity, input)
    return suspendCoroutine { continuation ->
      pending = input to continuation
      try {
        activity.startActivityForResult(intent, requestCode)
      } catch (error: RuntimeException) {
        pending = null
        throw error
      }
    }
  }

  internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode != this.requestCode) return false
    val (input, continuation) = pending ?: return false
    pending = null
    continuation.resume(contract.parseResult(input, resultCode, data))
    return true
  }
}
