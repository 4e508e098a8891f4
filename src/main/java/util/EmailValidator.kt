/*
 * Null fails; otherwise the whole string must match Patterns.EMAIL_ADDRESS.
 */
package util

import android.util.Patterns

object EmailValidator {
    fun isValidEmail(email: String?): Boolean = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
