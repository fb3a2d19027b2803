/*
 * Pairs a value with a callback; run() hands that value to the callback.
 */
package netinfo

class StringCallbackTask(private val callback: (String) -> Unit, private val value: String) {
    suspend fun run() {
        callback(value)
    }
}
