/*
 * An immutable account value. The JSON constructor throws when uid is missing, turns an empty
 * email into null, and reads a missing guest flag as false.
 */
package model

import org.json.JSONObject

/** A signed-in account: its uid, its email (none for a guest) and whether it is a guest. */
class UserInfo(val uid: String, private val email: String?, val isGuest: Boolean) {
    /** Reads the user that the account server answers: {"uid","email","guest"}. */
    constructor(data: JSONObject) : this(data.getString("uid"), data.optString("email").ifEmpty { null }, data.optBoolean("guest"))

    fun getEmail(): String? = email
}
