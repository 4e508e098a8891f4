/*
 * A small JSON client for the gateway. get and post both go through request, which starts a new
 * thread per call and sends POST only when a body is given. The thread unwraps the reply envelope
 * into either its data object or an ApiException. It then posts that single result to the main
 * looper.
 */
package app.network

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls the gateway off the main thread and answers on it. Replies are
 * {"code":0,"msg":"","data":{...}}; a non-zero code, or an I/O failure, reaches the callback as an
 * ApiException. The JVM system property gateway.url replaces GATEWAY in every URL.
 */
object HttpClient {
    const val GATEWAY = "https://api-gtw.noctua.gg"
    /**
     * Bound to the main looper, so every callback runs on the UI thread and may touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Exactly one of data and error is non-null. */
    fun interface Callback {
        fun onResult(data: JSONObject?, error: ApiException?)
    }

    fun get(url: String, callback: Callback) = request(url, null, callback)

    fun post(url: String, json: JSONObject, callback: Callback) = request(url, json, callback)

    private fun request(url: String, json: JSONObject?, callback: Callback) {
        Thread {
            val result: Any = try {
                // The gateway.url property is read on every request, and with it unset the URL is
                // unchanged. Only the GATEWAY text is swapped, so a path after it such as
                // /account/v1/public/login is kept; this lets a test point all calls at a local
                // server.
                val connection = URL(url.replace(GATEWAY, System.getProperty("gateway.url", GATEWAY))).openConnection() as HttpURLConnection
                // With no body the connection keeps HttpURLConnection's default GET.
                if (json != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(json.toString().toByteArray()) }
                }
                // Statuses of 400 and above deliver their body on the error stream, so the
                // envelope is still parsed there.
                val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                val reply = JSONObject(stream.bufferedReader().use { it.readText() })
                val code = reply.optInt("code")
                // A reply with no code reads as 0 and counts as success. {"code":5,"msg":"x"}
                // becomes ApiException(5, "x"), and a success with no data object yields an empty
                // one, so a successful callback never sees null data.
                if (code != 0) ApiException(code, reply.optString("msg")) else reply.optJSONObject("data") ?: JSONObject()
            } catch (e: Exception) {
                // Connection, stream and JSON failures all become code -1, with the exception's
                // text as the message.
                ApiException(-1, e.toString())
            }
            // Either the error or the data is passed, never both.
            mainHandler.post {
                if (result is ApiException) callback.onResult(null, result) else callback.onResult(result as JSONObject, null)
            }
        }.start()
    }
}
