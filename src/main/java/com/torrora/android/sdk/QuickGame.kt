/*
 * Account switching clears AppConfig's user first, and opens login only when an activity is given.
 */
package com.torrora.android.sdk

import android.app.Activity
import com.torrora.android.sdk.login.activity.LoginActivity
import config.AppConfig

object QuickGame {
    fun getInstance(): QuickGame = this

    /** Signs the user out and opens the login page. */
    fun switchAccount(activity: Activity?) {
        // A null user skips AppConfig's UserSession write.
        AppConfig.getInstance().user = null
        activity?.let { LoginActivity.start(it) }
    }
}
