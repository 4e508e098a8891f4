/*
 * A gateway callback that only logs: debug with the reply data on success, or a warning with the
 * exception on failure.
 */
package app.gateway

import android.util.Log
import app.network.ApiException
import app.network.HttpClient
import org.json.JSONObject

/** Logs the outcome of a quest event. */
class QuestCallback : HttpClient.Callback {
    override fun onResult(data: JSONObject?, error: ApiException?) {
        if (error == null) Log.d("QGExtendImpl", "quest event sent $data") else Log.w("QGExtendImpl", "quest event failed $error")
    }
}
