// Stand-in for the Expo modules runtime (the host program, not served here): an error that reaches
// JS with a code, and the runtime's own coded errors that the modules throw.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : RuntimeException(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("E_REACT_CONTEXT_LOST", "The React context has been lost.", null)

  class PermissionsModuleNotFound :
    CodedException("E_PERMISSIONS_MODULE_NOT_FOUND", "The permissions module was not found.", null)
}
