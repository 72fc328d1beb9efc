// Stand-in for the Expo runtime's `expo.modules.kotlin.functions.Coroutine`, which two modules
// import; the arities that they call are AsyncFunctionBuilder's members of the same name.
package expo.modules.kotlin.functions

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) = define(0) { body() }
