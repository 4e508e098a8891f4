/*
 * Stand-in for the game's account and gateway server, which is not rebuilt here: a small HTTP server
 * on 127.0.0.1 (a free port) with its accounts in memory. Point the SDK at it with the system property
 * gateway.url = url. It computes every answer from the request: passwords and codes are checked, and
 * signatures are recomputed. What it "mails" (codes, reset links) is kept for mail(address).
 */
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random

class GatewayStub {
    /** A guest account has no email. */
    private class Account(val uid: String, var email: String?, var password: String?)

    private class Refused(val code: Int, msg: String) : Exception(msg)

    private val accounts = LinkedHashMap<String, Account>()
    private val mails = HashMap<String, String>()
    private var nextUid = 10001
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    init {
        server.createContext("/") { handle(it) }
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    /** The last code or reset link sent to this address. */
    @Synchronized
    fun mail(address: String): String? = mails[address]

    @Synchronized
    fun addAccount(email: String, password: String): String = newAccount(email, password).uid

    private fun newAccount(email: String?, password: String?) =
        Account((nextUid++).toString(), email, password).also { accounts[it.uid] = it }

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email == email }

    private fun refuse(code: Int, msg: String): Nothing = throw Refused(code, msg)

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun user(account: Account) =
        JSONObject().put("uid", account.uid).put("email", account.email).put("guest", account.email == null)

    private fun signedIn(password: String, email: String) =
        byEmail(email)?.takeIf { it.password == password } ?: refuse(1001, "Wrong email or password")

    private fun guest(uid: String) = accounts[uid]?.takeIf { it.email == null }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val reply = try {
            val data = answer(exchange.requestURI.path, JSONObject(text.ifEmpty { "{}" }))
            JSONObject().put("code", 0).put("msg", "").put("data", data)
        } catch (e: Exception) {
            JSONObject().put("code", (e as? Refused)?.code ?: 400).put("msg", e.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, body: JSONObject): JSONObject {
        val email = body.optString("email")
        return when (path.removePrefix("/account/v1/public")) {
            "/token" -> JSONObject().put("token", UUID.randomUUID().toString())
            "/login" -> user(signedIn(body.getString("password"), email))
            "/guest" -> user(newAccount(null, null))
            "/check-email" -> {
                val registered = byEmail(email) != null
                if (!registered) mails[email] = "%06d".format(Random.nextInt(1000000))
                JSONObject().put("registered", registered)
            }
            "/verify-code" -> {
                if (mails[email] != body.optString("code")) refuse(1003, "Wrong verification code")
                JSONObject()
            }
            "/register" -> {
                if (byEmail(email) != null) refuse(1004, "This email is already registered")
                val account = guest(body.optString("uid")) ?: newAccount(null, null)
                account.email = email
                account.password = body.getString("password")
                user(account)
            }
            "/bind" -> {
                val guest = guest(body.optString("uid")) ?: refuse(1005, "No guest is signed in")
                val account = signedIn(body.getString("password"), email)
                accounts.remove(guest.uid)
                user(account)
            }
            "/reset-password" -> {
                byEmail(email) ?: refuse(1006, "No account has this email")
                mails[email] = "$url/reset-password?key=" + UUID.randomUUID()
                JSONObject()
            }
            "/change-password" -> {
                val account = accounts[body.optString("uid")] ?: refuse(1002, "Not signed in")
                if (account.password != body.getString("oldPassword")) refuse(1007, "Wrong old password")
                account.password = body.getString("newPassword")
                JSONObject()
            }
            else -> extend(path, body)
        }
    }

    /** The popup (GET .../popup/userId/ts/productCode/sign?params) and quest event paths. */
    private fun extend(path: String, body: JSONObject): JSONObject {
        if (path.startsWith("/account/v1/public/games/popup/")) {
            val (userId, ts, productCode, sign) = path.split("/").takeLast(4)
            if (md5("userId=$userId&ts=$ts&$productCode") != sign) refuse(1401, "Bad signature")
            accounts[userId] ?: refuse(1002, "Not signed in")
            return JSONObject().put("url", "$url/popup/$productCode?userId=$userId")
        }
        if (path == "/quest/v1/public/quest/event") {
            val uid = body.getJSONObject("userData").getLong("uid")
            val event = body.getJSONObject("eventData")
            val name = event.getString("name")
            val signed = "eventCode=$name&ts=${body.getLong("ts")}&uid=$uid&${body.getString("productCode")}"
            if (md5(signed) != body.getString("sign")) refuse(1401, "Bad signature")
            accounts[uid.toString()] ?: refuse(1002, "Not signed in")
            return JSONObject().put("name", name).put("value", event.get("value"))
        }
        refuse(404, "Unknown path $path")
    }
}
