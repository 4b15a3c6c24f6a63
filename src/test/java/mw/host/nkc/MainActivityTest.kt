package mw.host.nkc

import android.view.View
import android.widget.Spinner
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun tearDown() { System.clearProperty("nkc.controller"); resetService() }

    @Test fun startShowsLoginFormWithLastServer() {
        val first = launch()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.loginBox).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.mainBox).visibility)
        first.signIn()
        first.tap(R.id.btnLogout); press(OK)
        waitFor("login form") { first.findViewById<View>(R.id.loginBox).visibility == View.VISIBLE }

        val again = launch()
        assertEquals(SERVER, again.text(R.id.server))
        assertEquals(View.GONE, again.findViewById<View>(R.id.mainBox).visibility)
    }

    @Test fun loginTrustsOnFirstUseAndWarnsWhenTheCertificateChanges() {
        val a = launch()
        a.type(R.id.server, SERVER); a.type(R.id.user, "alice"); a.type(R.id.pass, "wrong"); a.type(R.id.totp, "246810")
        a.tap(R.id.btnLogin)
        waitFor("fingerprint") { a.text(R.id.fpBox).startsWith("主控证书指纹") }
        a.tap(R.id.btnLogin)
        waitFor("error") { a.text(R.id.err) == "用户名或密码错误" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginBox).visibility)

        a.type(R.id.pass, "alice-pass")
        a.tap(R.id.btnLogin)
        waitFor("signed in") { a.findViewById<View>(R.id.mainBox).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.fpBox).visibility)
        a.tap(R.id.btnLogout); press(OK)
        waitFor("login form") { a.findViewById<View>(R.id.loginBox).visibility == View.VISIBLE }

        // the controller now shows another certificate
        val changed = File.createTempFile("controller", ".json")
        changed.writeText(File("stubs/controller.json").readText().replace("key 1", "key 2"))
        System.setProperty("nkc.controller", changed.path)
        val b = launch()
        b.type(R.id.user, "alice"); b.type(R.id.pass, "alice-pass"); b.type(R.id.totp, "246810")
        b.tap(R.id.btnLogin)
        waitFor("warning") { b.text(R.id.fpBox).startsWith("⚠️") }
        val prints = Regex("([0-9A-F]{2}:){31}[0-9A-F]{2}").findAll(b.text(R.id.fpBox)).map { it.value }.toList()
        assertEquals(2, prints.size)
        assertTrue(prints[0] != prints[1])

        val c = launch()
        c.type(R.id.server, "other.nkc.test:7443")
        c.tap(R.id.btnLogin)
        waitFor("unknown server") { c.text(R.id.err).startsWith("连不上主控") }
    }

    @Test fun statusAndExitList() {
        val a = launch()
        a.signIn()
        assertEquals("alice @ $SERVER · 隧道地址 10.77.0.2", a.text(R.id.who))
        assertEquals("未连接", a.text(R.id.state))
        assertTrue(a.enabled(R.id.btnConnect)); assertFalse(a.enabled(R.id.btnDisconnect))
        val exits = a.findViewById<Spinner>(R.id.exits)
        assertEquals(listOf("gw-sh · office 192.168.50.0/24 在线 · 可上网", "gw-bj · lab 10.20.0.0/16 在线",
            "gw-gz · store 192.168.80.0/24 离线"), (0 until exits.count).map { exits.getItemAtPosition(it) })

        // the exit saved at the last connect is selected
        app().getSharedPreferences("nkc", 0).edit().putInt("member_id", 5).commit()
        val b = launch()
        waitFor("exits") { b.findViewById<Spinner>(R.id.exits).count == 3 }
        assertEquals(1, b.findViewById<Spinner>(R.id.exits).selectedItemPosition)
    }

    @Test fun logoutAsksFirst() {
        val a = launch()
        a.signIn()
        a.tap(R.id.btnLogout); press(CANCEL)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mainBox).visibility)
        a.tap(R.id.btnLogout); press(OK)
        waitFor("login form") { a.findViewById<View>(R.id.loginBox).visibility == View.VISIBLE }
        assertFalse(org.json.JSONObject(Native.nativeStatus()).getBoolean("logged_in"))
    }
}
