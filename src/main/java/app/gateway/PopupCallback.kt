/*
 * A gateway callback that shows the reply's url in a WebPopupDialog when there is one.
 */
package app.gateway

import android.app.Activity
import android.util.Log
import app.network.ApiException
import app.network.HttpClient
import app.popup.WebPopupDialog
import org.json.JSONObject

/** Opens the popup URL of the gateway's reply, if it holds one, over the activity. */
class PopupCallback(private val activity: Activity) : HttpClient.Callback {
    override fun onResult(data: JSONObject?, error: ApiException?) {
        // On error the data is null and orEmpty turns that into no url, so failures and url-less
        // replies take the same path.
        val url = data?.optString("url").orEmpty()
        // A finishing activity gets no dialog either, and the case is only logged.
        if (url.isEmpty() || activity.isFinishing) {
            Log.d("QGExtendImpl", "no popup: $error")
            return
        }
        WebPopupDialog(activity, url).show()
    }
}
