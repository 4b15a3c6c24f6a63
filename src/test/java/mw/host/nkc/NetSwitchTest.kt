package mw.host.nkc

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import mw.host.stubs.ShadowNative
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetSwitchTest {
    @After fun tearDown() = resetService()

    private val cm get() = app().getSystemService(ConnectivityManager::class.java)

    @Test fun losingThePreferredNetworkMakesTheEngineReconnectOnce() {
        val a = launch()
        a.signIn()
        a.connect(0)
        waitFor("watcher registered") { NkcVpnService.running && shadowOf(cm).networkCallbacks.isNotEmpty() }
        val cb = shadowOf(cm).networkCallbacks.single()
        val wifi = network(101, NetworkCapabilities.TRANSPORT_WIFI)
        val cell = network(102, NetworkCapabilities.TRANSPORT_CELLULAR)

        // Inside the first 2 s the preferred network is only noted.
        cb.onAvailable(cell); cb.onAvailable(wifi); cb.onLost(wifi); cb.onAvailable(wifi)
        tick(1500)
        assertEquals(0, ShadowNative.reconnects)

        tick(1000)
        cb.onLost(cell)   // not the preferred one
        cb.onLost(wifi)
        tick(700)
        assertEquals(0, ShadowNative.reconnects)
        tick(100)
        waitFor("one reconnect") { ShadowNative.reconnects == 1 }
        tick(2000)
        assertEquals(1, ShadowNative.reconnects)

        resetService()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun trackerTriggersOnlyWhenThePreferredNetworkReallyChanges() {
        val t = NetSwitchTracker<String>(armedAtMs = 1000)
        assertFalse(t.onAvailable("cell", 0, NetSwitchTracker.RANK_CELLULAR))
        assertFalse(t.onAvailable("wifi", 10, NetSwitchTracker.RANK_WIFI))
        assertEquals("wifi", t.currentNetwork())
        t.onRank("cell", NetSwitchTracker.RANK_OTHER, 20)
        assertFalse(t.onLost("wifi", 30))
        assertEquals("cell", t.currentNetwork())

        assertFalse(t.onAvailable("wifi", 2000, NetSwitchTracker.RANK_WIFI))
        assertEquals("cell", t.currentNetwork())
        assertTrue(t.onLost("cell", 2100))
        assertEquals("wifi", t.currentNetwork())
        assertTrue(t.onLost("wifi", 2200))
        assertNull(t.currentNetwork())
        assertTrue(t.onAvailable("eth", 2300))
    }
}
