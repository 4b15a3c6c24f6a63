package mw.host.nkc

import android.app.Notification
import android.system.OsConstants
import mw.host.stubs.ShadowNative
import mw.host.stubs.ShadowVpnBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    @After fun tearDown() = resetService()

    private fun note(s: ServiceController<NkcVpnService>) =
        shadowOf(s.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun connectBuildsTheTunnelForTheChosenExit() {
        val none = launch()
        none.tap(R.id.btnConnect)
        assertEquals("先选一个出口", none.text(R.id.err))

        val a = launch()
        a.signIn()
        a.tap(R.id.btnConnect)
        a.answerConsent(false)
        assertEquals("你拒绝了 VPN 授权,无法建立隧道", a.text(R.id.err))
        val full = a.connect(0, full = true)
        waitFor("tunnel up") { NkcVpnService.running }
        tick()
        assertEquals("已连接 · gw-sh", a.text(R.id.state))
        assertEquals("已连接 · gw-sh", note(full))
        assertFalse(a.enabled(R.id.btnConnect)); assertTrue(a.enabled(R.id.btnDisconnect))
        val tun = ShadowVpnBuilder.last!!
        assertEquals("10.77.0.2/24", tun.address)
        assertTrue("0.0.0.0/0" in tun.routes && "10.20.0.0/16" in tun.routes)
        assertEquals(listOf("10.77.0.1"), tun.dns)
        resetService()

        val split = a.connect(1, full = false)
        waitFor("tunnel up") { NkcVpnService.running }
        val tun2 = ShadowVpnBuilder.last!!
        assertFalse("0.0.0.0/0" in tun2.routes)
        assertTrue(tun2.dns.isEmpty() && OsConstants.AF_INET6 in tun2.families)
        resetService()

        val offline = a.connect(2)
        waitFor("worker ends") { !NkcVpnService.busy }
        assertEquals("已断开:出口 gw-gz 离线", note(offline))
        tick()
        assertEquals("出口 gw-gz 离线", a.text(R.id.err))
    }

    @Test fun disconnectAndRevokeStopTheEngine() {
        val a = launch()
        a.signIn()
        val s = a.connect(0)
        waitFor("tunnel up") { NkcVpnService.running }
        a.tap(R.id.btnDisconnect)
        deliver(s)
        waitFor("worker ends") { !NkcVpnService.busy }
        assertEquals("已断开", note(s))
        assertFalse(ShadowVpnBuilder.last!!.open)
        assertEquals(0, ShadowNative.heldTokens())
        tick()
        assertEquals("未连接", a.text(R.id.state))

        val again = a.connect(0)
        waitFor("tunnel up") { NkcVpnService.running }
        again.get().onRevoke()
        waitFor("worker ends") { !NkcVpnService.busy }
        assertEquals("已断开", note(again))
        assertFalse(ShadowVpnBuilder.last!!.open)
    }
}
