// Stand-in for the Expo modules runtime (the host program, not served here): the base class of a
// native module. Only the members the two modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Handed in by the host before it calls [definition]. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
