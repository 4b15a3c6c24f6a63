package mw.host.nkc

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    private lateinit var a: MainActivity

    @Before fun connected() {
        a = launch()
        a.signIn()
        a.connect(0)
        waitFor("tunnel up") { NkcVpnService.running }
        tick()
    }

    @After fun tearDown() { System.clearProperty("nkc.controller"); resetService() }

    private fun MainActivity.listed(what: String, cond: (String) -> Boolean) { tick(); waitFor(what) { cond(text(R.id.mapList)) } }

    @Test fun listShowsEachMapAndWhatFailed() {
        a.listed("empty list") { it == "(没有生效中的映射)" }
        Native.nativeMapAdd("192.168.50.10", "", 8, "", "wlan0=192.168.50.0/24")
        Native.nativeMapAdd("198.51.100.0/28", "", 8, "", "wlan0=192.168.50.0/24")
        a.listed("two maps") { it.contains("#2") } // a list read before the adds may still be on its way
        assertEquals("#1 100.96.0.0 → 192.168.50.10\n" +
            "#2 100.96.0.16/28 → 198.51.100.0/28(16 台)  ⚠️ 未生效:198.51.100.0/28 不在这台设备的局域网网段里(wlan0=192.168.50.0/24)\n" +
            "(点这里可以撤销)", a.text(R.id.mapList))

        // A controller that no longer knows this device: the read fails and the list says so.
        val other = File.createTempFile("controller", ".json")
        other.writeText(JSONObject(File("stubs/controller.json").readText()).put("address", "other.test:1").toString())
        System.setProperty("nkc.controller", other.path)
        a.listed("failed read") { it == "(读不到映射清单:未登录)" }
    }

    @Test fun addNeedsATargetAndReachesTheCore() {
        a.tap(R.id.btnMapAdd)
        assertEquals("填客户内网的机器地址,如 192.168.50.10;整段写 192.168.50.0/28", a.text(R.id.err))

        a.type(R.id.mapTarget, "300.1.1.1")
        a.tap(R.id.btnMapAdd)
        waitFor("core's error") { a.text(R.id.err) == "目标地址要写成 a.b.c.d 或 a.b.c.d/len:300.1.1.1" }

        a.type(R.id.mapTarget, "198.51.100.0/28"); a.type(R.id.mapMesh, ""); a.type(R.id.mapHours, "")
        a.tap(R.id.btnMapAdd)
        waitFor("created") { a.text(R.id.err) == "映射已创建,最多 15 秒生效" }
        assertEquals("", a.text(R.id.mapTarget))
        waitFor("reloaded") { a.text(R.id.mapList).startsWith("#1 100.96.0.0/28 → 198.51.100.0/28(16 台)  ⚠️ 未生效:") }
        val map = JSONObject(File(app().filesDir, "nkc-state.json").readText()).getJSONArray("maps").getJSONObject(0)
        val left = map.getLong("expires") - System.currentTimeMillis()
        assertTrue("expires in $left ms", left in 7 * 3_600_000L..8 * 3_600_000L)
    }

    @Test fun deleteAsksAndRemovesThePickedMap() {
        Native.nativeMapAdd("192.168.50.10", "", 8, "", "")
        a.listed("one map") { it.startsWith("#1") }
        a.tap(R.id.mapList); pick(0); press(CANCEL)
        a.listed("still there") { it.startsWith("#1") }

        a.tap(R.id.mapList); pick(0); press(OK)
        a.listed("gone") { it == "(没有生效中的映射)" }
    }
}
