// Stand-in for the Expo runtime's AppContext (the Expo runtime can't run here). It holds what the
// modules read (reactContext, the current activity) and does the host's part: it loads the modules
// that expo-module.config.json registers, runs their RegisterActivityContracts, calls an async
// function by name and routes activity results to the waiting launcher.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.io.Serializable
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.json.JSONObject

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
  private val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val launchers = ArrayList<AppContextActivityResultLauncher<*, *>>()

  /** Loads the android modules that an Expo autolinking file (expo-module.config.json) lists. */
  fun loadModules(config: File) {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (index in 0 until names.length()) {
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definition.activityContracts.forEach { it(this) }
      modules[definition.name] = definition
    }
  }

  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
  ): AppContextActivityResultLauncher<I, O> =
    AppContextActivityResultLauncher(this, contract, FIRST_REQUEST_CODE + launchers.size).also(launchers::add)

  /**
   * Calls an async function as the app's JavaScript does. It runs on this thread until it
   * suspends; the future completes with its result or its exception.
   */
  fun callAsync(moduleName: String, functionName: String, vararg args: Any?): CompletableFuture<Any?> {
    val function = modules[moduleName]?.functions?.get(functionName)
      ?: throw IllegalArgumentException("No function $moduleName.$functionName")
    require(args.size == function.arity) { "$moduleName.$functionName takes ${function.arity} arguments" }
    val future = CompletableFuture<Any?>()
    val call: suspend () -> Any? = { function.body(args.toList()) }
    call.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
      result.fold(future::complete, future::completeExceptionally)
    })
    return future
  }

  /** Hands an activity result to the launcher that started the request; false when none did. */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
    launchers.any { it.onActivityResult(requestCode, resultCode, data) }

  private companion object {
    const val FIRST_REQUEST_CODE = 0x4500
  }
}
