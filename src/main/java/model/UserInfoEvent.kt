/*
 * A data class, so events with equal action strings are equal.
 */
package model

data class UserInfoEvent(val action: String)
