/*
 * Event value with an integer action and optional text data.
 */
package app.event

data class UserCenterEvent(val action: Int = 0, val data: String? = "") {
    override fun toString(): String {
        return "UserCenterActEvent(action=$action, data=$data)"
    }
}
