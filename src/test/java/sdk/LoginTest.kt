package sdk

import android.widget.EditText
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.login.activity.LoginActivity
import login.LoginIndexFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val game = Game()

    @After
    fun stop() = game.stop()

    @Test
    fun startOpensLoginIndexPage() {
        LoginActivity.start(game.activity)
        val login = game.opened(LoginActivity::class.java)
        val page = login.page() as LoginIndexFragment
        val view = page.requireView()
        assertEquals("Examplebrand Login", view.findViewById<TextView>(R.id.title_noctua).text.toString())
        assertTrue(view.findViewById<EditText>(R.id.et_email).isShown)
        assertTrue(view.findViewById<EditText>(R.id.et_password).isShown)
        assertTrue(!login.isFinishing)
    }
}
