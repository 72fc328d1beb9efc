// Stand-in for the Expo runtime's Module base class and its ModuleDefinition DSL: only the parts
// that this project's modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionBuilder

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionBuilder>,
  val activityContracts: List<AppContext.() -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = LinkedHashMap<String, AsyncFunctionBuilder>()
  private val activityContracts = ArrayList<AppContext.() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder().also { functions[name] = it }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    AsyncFunction(name).define(0) { body() }
  }

  fun RegisterActivityContracts(body: AppContext.() -> Unit) {
    activityContracts += body
  }

  /**
   * A module without Name throws here, whereas Expo's builder falls back to the module class's
   * simple name.
   */
  internal fun build() = ModuleDefinitionData(checkNotNull(name) { "Module without Name" }, functions, activityContracts)
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()
