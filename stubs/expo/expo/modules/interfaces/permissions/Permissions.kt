// Stand-in for the Expo modules runtime (the host program, not served here): its permissions
// service, the helpers that answer a JS promise with a permission response, and the host's plain
// service, which reads each permission's state from the Android Context.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise

interface Permissions {
  /** Answers [listener] with whether each permission is granted. */
  fun getPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  /** Asks the user, then answers as [getPermissions] does with the state after the answer. */
  fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    fun getPermissionsWithPermissionsManager(permissionsManager: Permissions, promise: Promise, vararg permissions: String) {
      permissionsManager.getPermissions({ promise.resolve(response(it)) }, *permissions)
    }

    fun askForPermissionsWithPermissionsManager(permissionsManager: Permissions, promise: Promise, vararg permissions: String) {
      permissionsManager.askForPermissions({ promise.resolve(response(it)) }, *permissions)
    }

    // One response for all the permissions asked: granted only when each is. With no dialog here,
    // the user can always be asked again.
    private fun response(each: Map<String, Boolean>): Bundle {
      val granted = each.values.all { it }
      return bundleOf(
        "status" to if (granted) "granted" else "denied",
        "expires" to "never",
        "granted" to granted,
        "canAskAgain" to true,
      )
    }
  }
}

/**
 * The host's permissions service. There is no dialog here: asking reports the state after the
 * user's answer, which the device already holds.
 */
class ContextPermissions(private val context: Context) : Permissions {
  override fun getPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) =
    listener(permissions.associateWith { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })

  override fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) =
    getPermissions(listener, *permissions)
}
