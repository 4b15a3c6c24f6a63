package mw.host.nkc

import android.provider.Settings
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoConnectTest {
    @After fun tearDown() = resetService()

    @Test fun bootAndSystemStartsReconnectToTheLastExit() {
        val a = launch()
        a.signIn()
        a.connect(1)
        waitFor("tunnel up") { NkcVpnService.running }
        resetService()

        boot()
        assertNull("auto-connect is off", shadowOf(app()).nextStartedService)

        a.findViewById<CheckBox>(R.id.auto).isChecked = true
        press(OK)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(a).nextStartedActivity.action)
        boot()
        deliver(null)
        waitFor("tunnel up") { NkcVpnService.running }
        assertEquals("gw-bj", NkcVpnService.gatewayName)
        resetService()

        // Always-on VPN or a restart: no intent, and the exit comes from the core's last_member_id.
        app().getSharedPreferences("nkc", 0).edit().remove("member_id").commit()
        Robolectric.buildService(NkcVpnService::class.java, null).create().startCommand(0, 1)
        waitFor("tunnel up") { NkcVpnService.running }
        assertEquals("gw-bj", NkcVpnService.gatewayName)
    }

    @Test fun aStartWithNoExitKnownStopsTheService() {
        val s = Robolectric.buildService(NkcVpnService::class.java, null).create().startCommand(0, 1)
        assertTrue(shadowOf(s.get()).isStoppedBySelf)
        assertEquals(false, NkcVpnService.busy)
    }
}
