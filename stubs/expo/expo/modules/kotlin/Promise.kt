// Stand-in for the Expo modules runtime (the host program, not served here): the JS promise of an
// async call, as a module settles it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
