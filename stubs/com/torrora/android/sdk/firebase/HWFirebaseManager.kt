/*
 * Stand-in for the Firebase Analytics wrapper, whose SDK is not served here: it writes each event it
 * is given to the Android log under the tag "Firebase", so a run can read what reached that platform.
 */
package com.torrora.android.sdk.firebase

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.util.BundleConverter

class HWFirebaseManager private constructor() {

    fun logCustomEvent(eventName: String, parameters: Bundle?) {
        Log.i("Firebase", "$eventName params=${BundleConverter.toMap(parameters)}")
    }

    companion object {
        private val instance = HWFirebaseManager()

        fun getInstance(context: Context): HWFirebaseManager = instance
    }
}
