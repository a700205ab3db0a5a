// Stand-in for the Expo modules runtime (the host program, not served here): the definition DSL,
// in the forms the two modules write, and the tables through which a host calls a module's
// functions by their JS names with JS values.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set

  /** Sync functions by JS name: each returns its value or throws. */
  val functions = HashMap<String, (List<Any?>) -> Any?>()

  /** Async functions by JS name: each settles the host's promise. */
  val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // The shapes with arguments are extensions, so that a lambda with no declared parameter picks
  // the member above.
  fun <P0, R> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args.getOrNull(0) as P0) }
  }

  fun <P0, R> ModuleDefinition.AsyncFunction(name: String, body: (P0) -> R) {
    asyncFunctions[name] = { args, promise -> settle(promise) { body(args.getOrNull(0) as P0) } }
  }

  fun <P0, P1, R> ModuleDefinition.AsyncFunction(name: String, body: (P0, P1) -> R) {
    asyncFunctions[name] = { args, promise ->
      settle(promise) { body(args.getOrNull(0) as P0, args.getOrNull(1) as P1) }
    }
  }

  fun <P0, P1, P2, R> ModuleDefinition.AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    asyncFunctions[name] = { args, promise ->
      settle(promise) { body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2) }
    }
  }

  // A body whose last parameter is the promise settles it itself.
  @JvmName("AsyncFunctionWithPromise")
  fun ModuleDefinition.AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  @JvmName("AsyncFunctionWithPromise1")
  fun <P0> ModuleDefinition.AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args.getOrNull(0) as P0, promise) }
  }

  private fun settle(promise: Promise, body: () -> Any?) {
    val result = try {
      body()
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
      return
    }
    promise.resolve(if (result == Unit) null else result)
  }
}
