// Stand-in for the Expo runtime's async function builder: `AsyncFunction(name) Coroutine { ... }`
// for the arities that this project's modules use. Arguments arrive as a list, as from JavaScript.
package expo.modules.kotlin.functions

@Suppress("UNCHECKED_CAST")
class AsyncFunctionBuilder {
  var arity = 0
    private set
  lateinit var body: suspend (List<Any?>) -> Any?
    private set

  fun define(arity: Int, body: suspend (List<Any?>) -> Any?) {
    this.arity = arity
    this.body = body
  }

  infix fun <P0, R> Coroutine(body: suspend (P0) -> R) = define(1) { body(it[0] as P0) }

  infix fun <P0, P1, R> Coroutine(body: suspend (P0, P1) -> R) = define(2) { body(it[0] as P0, it[1] as P1) }

  infix fun <P0, P1, P2, R> Coroutine(body: suspend (P0, P1, P2) -> R) =
    define(3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  infix fun <P0, P1, P2, P3, P4, P5, R> Coroutine(body: suspend (P0, P1, P2, P3, P4, P5) -> R) =
    define(6) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }
}
