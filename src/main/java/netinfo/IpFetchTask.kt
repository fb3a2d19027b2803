/*
 * Performs one blocking HTTPS GET to api.ipify.org and hands the callback the response body, an
 * HTTP error string or an exception string, always on the Main dispatcher.
 */
package netinfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class IpFetchTask(
    private val onResult: (String) -> Unit
) {

    suspend fun run() {
        try {
            val client = OkHttpClient()
            val request = Request.Builder().url("https://api.ipify.org").build()
            // execute() blocks the calling thread, so NetworkInfoHelper launches run() on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            val body = if (response.isSuccessful)
                response.body?.string() ?: "Unable to retrieve IP"
            else
                "Error: ${response.code}"
            response.close()
            withContext(Dispatchers.Main) {
                onResult(body)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onResult("Exception: ${e.message}")
            }
        }
    }
}
