/*
 * Both ends are inclusive: 6 and 20 characters pass, 5 and 21 fail.
 */
package app.util

/** A password has 6 to 20 characters. */
object PasswordValidator {
    fun isValid(password: String): Boolean = password.length in 6..20
}
