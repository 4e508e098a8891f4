/*
 * Stand-in for the Facebook app events SDK, which is not served here: it writes each event it is
 * given to the Android log under the tag "Facebook", so a run can read what reached that platform.
 */
package tracking

import android.os.Bundle
import android.util.Log
import app.util.BundleConverter

object FacebookLogger {
    fun getInstance(): FacebookLogger = this

    fun logEvent(eventName: String, parameters: Bundle?) {
        Log.i("Facebook", "$eventName params=${BundleConverter.toMap(parameters)}")
    }

    fun logPurchase(amount: Double, currency: String?, parameters: Bundle?) {
        Log.i("Facebook", "purchase amount=$amount currency=$currency params=${BundleConverter.toMap(parameters)}")
    }
}
