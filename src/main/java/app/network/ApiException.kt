/*
 * Holds an API error code and message. equals and hashCode both use code and msg together, so
 * exceptions with equal values compare equal and hash alike.
 */
package app.network

class ApiException(val code: Int, val msg: String) : Exception(msg) {
    override fun toString(): String {
        return "code:$code,msg;$msg"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApiException) return false

        if (code != other.code) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + msg.hashCode()
        return result
    }
}
