// Stand-in for the Expo modules runtime (the host program, not served here): what the host hands
// each module, the app's Context and its permissions service.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  val permissions: Permissions?,
)
