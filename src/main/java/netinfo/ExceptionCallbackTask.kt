/*
 * Wraps an exception so run() sends "Exception: " plus its message to the callback.
 */
package netinfo

class ExceptionCallbackTask(private val callback: (String) -> Unit, private val exception: Exception) {
    suspend fun run() {
        callback("Exception: ${exception.message}")
    }
}
