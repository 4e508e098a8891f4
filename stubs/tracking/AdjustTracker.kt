/*
 * Stand-in for the Adjust analytics SDK, which is not served here: it writes each event it is given
 * to the Android log under the tag "Adjust", so a run can read what reached that platform.
 */
package tracking

import android.util.Log

object AdjustTracker {
    fun getInstance(): AdjustTracker = this

    fun trackEvent(eventToken: String, orderId: String?, revenue: Double, currency: String?, params: Map<String, String>) {
        Log.i("Adjust", "$eventToken orderId=$orderId revenue=$revenue currency=$currency params=$params")
    }
}
